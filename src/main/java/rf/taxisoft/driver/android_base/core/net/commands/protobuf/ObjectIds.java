/*
 * Maps 105 numeric object type ids to enum constants and declares a protobuf extension on
 * MessageOptions whose values are those constants. Both rest on one file descriptor, which is
 * built from serialized descriptor data while the class initializes. In the static block,
 * internalBuildGeneratedFileFrom parses that data against descriptor.proto and then runs a
 * callback. The callback stores the resulting descriptor and binds the objectTypeId extension to
 * it. ObjectTypeId reaches the same descriptor through ObjectIds.getDescriptor(), so every
 * descriptor lookup in the enum depends on that initialization having finished. Wire numbers come
 * in through valueOf(int) or the value map, and descriptor values come in through
 * valueOf(EnumValueDescriptor). Each constant keeps a 0-based index for descriptor lookup next to
 * its 1-based wire number.
 */
package rf.taxisoft.driver.android_base.core.net.commands.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Holder class with only static members: the descriptor, the extension handle and the nested enum.
 * Any first call to one of its static methods runs the static initializer. The descriptor-based
 * methods here and in ObjectTypeId return usable results only once that initializer has finished.
 */
public final class ObjectIds {
    /**
     * Public constant that nothing in this class reads. The extension gets its real number from
     * the serialized descriptor when internalInit runs. Editing this value alone therefore changes
     * nothing about how the extension is parsed or written.
     */
    public static final int OBJECT_TYPE_ID_FIELD_NUMBER = 50002;
    /**
     * Assigned once, inside the assigner callback during static initialization, and never
     * reassigned in this class. It cannot be final, because Java does not allow a static final
     * field to be assigned from a method of an anonymous class. Until the callback runs it is
     * null: getDescriptor() returns null and ObjectTypeId.getDescriptor() throws a
     * NullPointerException if they are reached earlier.
     */
    private static Descriptors.FileDescriptor descriptor;
    /**
     * Extension handle keyed on MessageOptions and typed to ObjectTypeId. It is created with a
     * null descriptor argument and becomes usable only after the callback calls internalInit on
     * it. The declaration must stay above the static block, because static initializers run in
     * source order. If it were moved below, the field would still be null when the callback
     * dereferences it, and class initialization would fail with a NullPointerException.
     */
    public static final GeneratedMessage.GeneratedExtension<DescriptorProtos.MessageOptions, ObjectTypeId> objectTypeId = GeneratedMessage.newFileScopedGeneratedExtension(ObjectTypeId.class, null);

    static {
        // Serialized file descriptor split across several string literals, which the protobuf
        // runtime joins before parsing. Each character stands for one byte, and the encoding
        // embeds length prefixes, so a hand edit to any piece corrupts the data. Regenerate it
        // instead of patching it. Its layout must match the Java code: ObjectTypeId expects its
        // enum to be enum type 0, with values in the same order as the constants. The callback
        // expects the extension to be extension 0.
        java.lang.String[] descriptorData = {"\n\020object_ids.proto\032 google/protobuf/descriptor.proto*\245\026\n\014ObjectTypeId\022\023\n\017ErrorResponseId\020\001\022\022\n" + "\016LoginRequestId\020\002\022\023\n\017LoginResponseId\020\003\022\021\n\r" + "ZoneRequestId\020\004\022\022\n\016ZoneResponseId\020\005\022\026\n\022" + "ZoneNotificationId\020\006\022\026\n\022GetOrdersRequestId\020\007\022" + "\027\n\023GetOrdersResponseId\020\b\022\037\n\033OrdersChangedN" + "otificationId\020\t\022\020\n\014MyLocationId\020\n\022\033\n\027Next" + "OrderStateRequestId\020\013\022\025\n\021SuccessResponse" + "Id\020\f\022\017\n\013AddMarkupId\020\r\022\022\n\016RemoveMarkupId\020\016" + "\022\022\n\016ConfirmOrderId\020\017\022\021\n\rCancelOrderId\020\020\022\025", "\n\021GetRatesRequestId\020\021\022\026\n\022GetRatesResponseI" + "d\020\022\022\036\n\032RatesChangedNotificationId\020\023\022\032\n\026Ge" + "tOrderStateRequestId\020\024\022\033\n\027GetOrderStateRe" + "sponseId\020\025\022\035\n\031UpdateOrderStateRequestId\020\026" + "\022\035\n\031GetCancelReasonsRequestId\020\027\022\036\n\032GetCan" + "celReasonsResponseId\020\030\022\035\n\031GetMyActiveOrde" + "rRequestId\020\031\022\036\n\032GetMyActiveOrderResponseI" + "d\020\032\022\034\n\030GetArrivalTimesRequestId\020\033\022\035\n\031Get" + "ArrivalTimesResponseId\020\034\022\030\n\024FinishOrderRe" + "questId\020\035\022\031\n\025CallOperatorRequestId\020\036\022\027\n\023", "CallClientRequestId\020\037\022\021\n\rCurbRequestId\020 \022\022\n" + "\016CurbResponseId\020!\022\032\n\026NewOrderNotification" + "Id\020\"\022\030\n\024RejectOrderRequestId\020#\022\035\n\031AssignO" + "rderNotificationId\020$\022\021\n\rHelpRequestId\020%\022\034" + "\n\030NewMessageNotificationId\020&\022\022\n\016BreakRequ" + "estId\020\'\022\030\n\024GetSettingsRequestId\020(\022\031\n\025GetSe" + "ttingsResponseId\020)\022\035\n\031LineApproveNotifica" + "tionId\020*\022\025\n\021LineApproveFileId\020+\022#\n\037LineApp" + "roveResultNotificationId\020,\022\033\n\027LineApprove" + "CheckStateId\020-\022\033\n\027ZoneStatisticsRequestId", "\020.\022\034\n\030ZoneStatisticsResponseId\020/\022\035\n\031Regis" + "trateInZoneRequestId\0200\022)\n%ZoneRegistration" + "ChangedNotificationId\0201\022\033\n\027AccountBalance" + "RequestId\0202\022\034\n\030AccountBalanceResponseId\0203" + "\022 \n\034AccountTransactionsRequestId\0204\022!\n\035Acco" + "untTransactionsResponseId\0205\022\027\n\023GetPhrases" + "RequestId\0206\022\030\n\024GetPhrasesResponseId\0207\022\026\n\022" + "GetCitiesRequestId\0208\022\027\n\023GetCitiesResponse" + "Id\0209\022\037\n\033CitiesChangedNotificationId\020:\022\027\n\023" + "BuildRouteRequestId\020;\022\030\n\024BuildRouteRespon", "seId\020<\022\033\n\027PromisePaymentRequestId\020=\022\034\n\030Ch" + "angeWaitStateRequestId\020>\022\036\n\032ShowQuestionN" + "otificationId\020?\022\033\n\027QuestionResultRequestI" + "d\020@\022\025\n\021MessagesRequestId\020A\022\026\n\022MessagesRes" + "ponseId\020B\022\027\n\023DriverInfoRequestId\020C\022\030\n\024Dri" + "verInfoResponseId\020D\022\026\n\022SelectCarRequestId" + "\020E\022\030\n\024TripHistoryRequestId\020F\022\031\n\025TripHisto" + "ryResponseId\020G\022\030\n\024AddressTagsRequestId\020H\022" + "\031\n\025AddressTagsResponseId\020I\022\032\n\026AddressSear" + "chRequestId\020J\022\033\n\027AddressSearchResponseId", "\020K\022!\n\035UpdateOrderAddressesRequestId\020L\022\034\n\030" + "TodayStatisticsRequestId\020M\022\035\n\031TodayStatis" + "ticsResponseId\020N\022\026\n\022ReferralsRequestId\020O\022" + "\027\n\023ReferralsResponseId\020P\022\032\n\026DriverOptions" + "RequestId\020Q\022\033\n\027DriverOptionsResponseId\020R\022" + " \n\034UpdateDriverOptionRequestsId\020S\022\034\n\030Driv" + "erDocumentsRequestId\020T\022\035\n\031DriverDocuments" + "ResponseId\020U\022\031\n\025ActivateCodeRequestId\020V\022" + "\032\n\026SelectCarRateRequestId\020W\022\027\n\023RateEditor" + "RequestId\020X\022\030\n\024RateEditorResponseId\020Y\022\027\n", "\023UpdateRateRequestId\020Z\022\031\n\025SuitableZoneRequ" + "estId\020[\022\032\n\026SuitableZoneResponseId\020\\\022\022\n\016Zo" + "nesRequestId\020]\022\023\n\017ZonesResponseId\020^\022\030\n\024Ar" + "rivalTimeRequestId\020_\022\031\n\025ArrivalTimeRespon" + "seId\020`\022\031\n\025GoodbyeNotificationId\020a\022\034\n\030Next" + "OrderStateResponseId\020b\022\025\n\021WorkdayResponse" + "Id\020c\022\033\n\027CurrentWorkdayRequestId\020d\022\032\n\026Work" + "dayActionRequestId\020e\022\'\n#CurrentWorkdayCha" + "ngedNotificationId\020f\022\033\n\027ClientLocationReq" + "uestId\020g\022\034\n\030ClientLocationResponseId\020h\022\026\n" + "", "\022PushTokenRequestId\020i:H\n\016object_type_id\022\037." + "google.protobuf.MessageOptions\030\322\206\003 \001(\0162\r." + "ObjectTypeIdBI\n:rf.taxisoft.driver.androi" + "d_base.core.net.commands.protobufB\tObject" + "IdsH\001"};
        // Callback that the descriptor builder invokes after the file has been parsed and linked
        // against its dependency. It is the only place where the static descriptor and the
        // extension handle get their values.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            // The builder passes in the fully built root. The callback runs on the thread that is
            // initializing the class, before internalBuildGeneratedFileFrom returns.
            @Override
            public ExtensionRegistry assignDescriptors(
                    Descriptors.FileDescriptor root) {
                // The root is stored first because the extension init on the next line reads this
                // field, and so does every later getDescriptor() call.
                ObjectIds.descriptor = root;
                // Binds the handle to the first extension declared in the built file. An empty
                // extension list would throw IndexOutOfBoundsException here, and class
                // initialization would fail.
                objectTypeId.internalInit(descriptor
                        .getExtensions().get(0));
                // Null means no extension registry is handed back, so the builder does not
                // re-parse the file's options with additional extensions.
                return null;
            }
        };
        // Parsing, linking and the callback above all run synchronously here, during class
        // initialization. DescriptorProtos.getDescriptor() is passed as the only dependency
        // because the extension extends MessageOptions, which that file defines. If linking
        // throws, the error escapes the static block, and the JVM refuses any later use of
        // ObjectIds in this class loader.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                com.google.protobuf.DescriptorProtos.getDescriptor(),
                        }, assigner);
    }

    /**
     * Private so the holder is never instantiated; every member, including the nested enum, is
     * static.
     */
    private ObjectIds() {
    }

    /**
     * Protobuf enum {@code ObjectTypeId}
     */
    public enum ObjectTypeId
            implements ProtocolMessageEnum {
        /**
         * <code>ErrorResponseId = 1;</code>
         */
        ErrorResponseId(0, 1),
        /**
         * <code>LoginRequestId = 2;</code>
         */
        LoginRequestId(1, 2),
        /**
         * <code>LoginResponseId = 3;</code>
         */
        LoginResponseId(2, 3),
        /**
         * <code>ZoneRequestId = 4;</code>
         */
        ZoneRequestId(3, 4),
        /**
         * <code>ZoneResponseId = 5;</code>
         */
        ZoneResponseId(4, 5),
        /**
         * <code>ZoneNotificationId = 6;</code>
         */
        ZoneNotificationId(5, 6),
        /**
         * <code>GetOrdersRequestId = 7;</code>
         */
        GetOrdersRequestId(6, 7),
        /**
         * <code>GetOrdersResponseId = 8;</code>
         */
        GetOrdersResponseId(7, 8),
        /**
         * <code>OrdersChangedNotificationId = 9;</code>
         */
        OrdersChangedNotificationId(8, 9),
        /**
         * <code>MyLocationId = 10;</code>
         */
        MyLocationId(9, 10),
        /**
         * <code>NextOrderStateRequestId = 11;</code>
         */
        NextOrderStateRequestId(10, 11),
        /**
         * <code>SuccessResponseId = 12;</code>
         */
        SuccessResponseId(11, 12),
        /**
         * <code>AddMarkupId = 13;</code>
         */
        AddMarkupId(12, 13),
        /**
         * <code>RemoveMarkupId = 14;</code>
         */
        RemoveMarkupId(13, 14),
        /**
         * <code>ConfirmOrderId = 15;</code>
         */
        ConfirmOrderId(14, 15),
        /**
         * <code>CancelOrderId = 16;</code>
         */
        CancelOrderId(15, 16),
        /**
         * <code>GetRatesRequestId = 17;</code>
         */
        GetRatesRequestId(16, 17),
        /**
         * <code>GetRatesResponseId = 18;</code>
         */
        GetRatesResponseId(17, 18),
        /**
         * <code>RatesChangedNotificationId = 19;</code>
         */
        RatesChangedNotificationId(18, 19),
        /**
         * <code>GetOrderStateRequestId = 20;</code>
         */
        GetOrderStateRequestId(19, 20),
        /**
         * <code>GetOrderStateResponseId = 21;</code>
         */
        GetOrderStateResponseId(20, 21),
        /**
         * <code>UpdateOrderStateRequestId = 22;</code>
         */
        UpdateOrderStateRequestId(21, 22),
        /**
         * <code>GetCancelReasonsRequestId = 23;</code>
         */
        GetCancelReasonsRequestId(22, 23),
        /**
         * <code>GetCancelReasonsResponseId = 24;</code>
         */
        GetCancelReasonsResponseId(23, 24),
        /**
         * <code>GetMyActiveOrderRequestId = 25;</code>
         */
        GetMyActiveOrderRequestId(24, 25),
        /**
         * <code>GetMyActiveOrderResponseId = 26;</code>
         */
        GetMyActiveOrderResponseId(25, 26),
        /**
         * <code>GetArrivalTimesRequestId = 27;</code>
         */
        GetArrivalTimesRequestId(26, 27),
        /**
         * <code>GetArrivalTimesResponseId = 28;</code>
         */
        GetArrivalTimesResponseId(27, 28),
        /**
         * <code>FinishOrderRequestId = 29;</code>
         */
        FinishOrderRequestId(28, 29),
        /**
         * <code>CallOperatorRequestId = 30;</code>
         */
        CallOperatorRequestId(29, 30),
        /**
         * <code>CallClientRequestId = 31;</code>
         */
        CallClientRequestId(30, 31),
        /**
         * <code>CurbRequestId = 32;</code>
         */
        CurbRequestId(31, 32),
        /**
         * <code>CurbResponseId = 33;</code>
         */
        CurbResponseId(32, 33),
        /**
         * <code>NewOrderNotificationId = 34;</code>
         */
        NewOrderNotificationId(33, 34),
        /**
         * <code>RejectOrderRequestId = 35;</code>
         */
        RejectOrderRequestId(34, 35),
        /**
         * <code>AssignOrderNotificationId = 36;</code>
         */
        AssignOrderNotificationId(35, 36),
        /**
         * <code>HelpRequestId = 37;</code>
         */
        HelpRequestId(36, 37),
        /**
         * <code>NewMessageNotificationId = 38;</code>
         */
        NewMessageNotificationId(37, 38),
        /**
         * <code>BreakRequestId = 39;</code>
         */
        BreakRequestId(38, 39),
        /**
         * <code>GetSettingsRequestId = 40;</code>
         */
        GetSettingsRequestId(39, 40),
        /**
         * <code>GetSettingsResponseId = 41;</code>
         */
        GetSettingsResponseId(40, 41),
        /**
         * <code>LineApproveNotificationId = 42;</code>
         */
        LineApproveNotificationId(41, 42),
        /**
         * <code>LineApproveFileId = 43;</code>
         */
        LineApproveFileId(42, 43),
        /**
         * <code>LineApproveResultNotificationId = 44;</code>
         */
        LineApproveResultNotificationId(43, 44),
        /**
         * <code>LineApproveCheckStateId = 45;</code>
         */
        LineApproveCheckStateId(44, 45),
        /**
         * <code>ZoneStatisticsRequestId = 46;</code>
         */
        ZoneStatisticsRequestId(45, 46),
        /**
         * <code>ZoneStatisticsResponseId = 47;</code>
         */
        ZoneStatisticsResponseId(46, 47),
        /**
         * <code>RegistrateInZoneRequestId = 48;</code>
         */
        RegistrateInZoneRequestId(47, 48),
        /**
         * <code>ZoneRegistrationChangedNotificationId = 49;</code>
         */
        ZoneRegistrationChangedNotificationId(48, 49),
        /**
         * <code>AccountBalanceRequestId = 50;</code>
         */
        AccountBalanceRequestId(49, 50),
        /**
         * <code>AccountBalanceResponseId = 51;</code>
         */
        AccountBalanceResponseId(50, 51),
        /**
         * <code>AccountTransactionsRequestId = 52;</code>
         */
        AccountTransactionsRequestId(51, 52),
        /**
         * <code>AccountTransactionsResponseId = 53;</code>
         */
        AccountTransactionsResponseId(52, 53),
        /**
         * <code>GetPhrasesRequestId = 54;</code>
         */
        GetPhrasesRequestId(53, 54),
        /**
         * <code>GetPhrasesResponseId = 55;</code>
         */
        GetPhrasesResponseId(54, 55),
        /**
         * <code>GetCitiesRequestId = 56;</code>
         */
        GetCitiesRequestId(55, 56),
        /**
         * <code>GetCitiesResponseId = 57;</code>
         */
        GetCitiesResponseId(56, 57),
        /**
         * <code>CitiesChangedNotificationId = 58;</code>
         */
        CitiesChangedNotificationId(57, 58),
        /**
         * <code>BuildRouteRequestId = 59;</code>
         */
        BuildRouteRequestId(58, 59),
        /**
         * <code>BuildRouteResponseId = 60;</code>
         */
        BuildRouteResponseId(59, 60),
        /**
         * <code>PromisePaymentRequestId = 61;</code>
         */
        PromisePaymentRequestId(60, 61),
        /**
         * <code>ChangeWaitStateRequestId = 62;</code>
         */
        ChangeWaitStateRequestId(61, 62),
        /**
         * <code>ShowQuestionNotificationId = 63;</code>
         */
        ShowQuestionNotificationId(62, 63),
        /**
         * <code>QuestionResultRequestId = 64;</code>
         */
        QuestionResultRequestId(63, 64),
        /**
         * <code>MessagesRequestId = 65;</code>
         */
        MessagesRequestId(64, 65),
        /**
         * <code>MessagesResponseId = 66;</code>
         */
        MessagesResponseId(65, 66),
        /**
         * <code>DriverInfoRequestId = 67;</code>
         */
        DriverInfoRequestId(66, 67),
        /**
         * <code>DriverInfoResponseId = 68;</code>
         */
        DriverInfoResponseId(67, 68),
        /**
         * <code>SelectCarRequestId = 69;</code>
         */
        SelectCarRequestId(68, 69),
        /**
         * <code>TripHistoryRequestId = 70;</code>
         */
        TripHistoryRequestId(69, 70),
        /**
         * <code>TripHistoryResponseId = 71;</code>
         */
        TripHistoryResponseId(70, 71),
        /**
         * <code>AddressTagsRequestId = 72;</code>
         */
        AddressTagsRequestId(71, 72),
        /**
         * <code>AddressTagsResponseId = 73;</code>
         */
        AddressTagsResponseId(72, 73),
        /**
         * <code>AddressSearchRequestId = 74;</code>
         */
        AddressSearchRequestId(73, 74),
        /**
         * <code>AddressSearchResponseId = 75;</code>
         */
        AddressSearchResponseId(74, 75),
        /**
         * <code>UpdateOrderAddressesRequestId = 76;</code>
         */
        UpdateOrderAddressesRequestId(75, 76),
        /**
         * <code>TodayStatisticsRequestId = 77;</code>
         */
        TodayStatisticsRequestId(76, 77),
        /**
         * <code>TodayStatisticsResponseId = 78;</code>
         */
        TodayStatisticsResponseId(77, 78),
        /**
         * <code>ReferralsRequestId = 79;</code>
         */
        ReferralsRequestId(78, 79),
        /**
         * <code>ReferralsResponseId = 80;</code>
         */
        ReferralsResponseId(79, 80),
        /**
         * <code>DriverOptionsRequestId = 81;</code>
         */
        DriverOptionsRequestId(80, 81),
        /**
         * <code>DriverOptionsResponseId = 82;</code>
         */
        DriverOptionsResponseId(81, 82),
        /**
         * <code>UpdateDriverOptionRequestsId = 83;</code>
         */
        UpdateDriverOptionRequestsId(82, 83),
        /**
         * <code>DriverDocumentsRequestId = 84;</code>
         */
        DriverDocumentsRequestId(83, 84),
        /**
         * <code>DriverDocumentsResponseId = 85;</code>
         */
        DriverDocumentsResponseId(84, 85),
        /**
         * <code>ActivateCodeRequestId = 86;</code>
         */
        ActivateCodeRequestId(85, 86),
        /**
         * <code>SelectCarRateRequestId = 87;</code>
         */
        SelectCarRateRequestId(86, 87),
        /**
         * <code>RateEditorRequestId = 88;</code>
         */
        RateEditorRequestId(87, 88),
        /**
         * <code>RateEditorResponseId = 89;</code>
         */
        RateEditorResponseId(88, 89),
        /**
         * <code>UpdateRateRequestId = 90;</code>
         */
        UpdateRateRequestId(89, 90),
        /**
         * <code>SuitableZoneRequestId = 91;</code>
         */
        SuitableZoneRequestId(90, 91),
        /**
         * <code>SuitableZoneResponseId = 92;</code>
         */
        SuitableZoneResponseId(91, 92),
        /**
         * <code>ZonesRequestId = 93;</code>
         */
        ZonesRequestId(92, 93),
        /**
         * <code>ZonesResponseId = 94;</code>
         */
        ZonesResponseId(93, 94),
        /**
         * <code>ArrivalTimeRequestId = 95;</code>
         */
        ArrivalTimeRequestId(94, 95),
        /**
         * <code>ArrivalTimeResponseId = 96;</code>
         */
        ArrivalTimeResponseId(95, 96),
        /**
         * <code>GoodbyeNotificationId = 97;</code>
         */
        GoodbyeNotificationId(96, 97),
        /**
         * <code>NextOrderStateResponseId = 98;</code>
         */
        NextOrderStateResponseId(97, 98),
        /**
         * <code>WorkdayResponseId = 99;</code>
         */
        WorkdayResponseId(98, 99),
        /**
         * <code>CurrentWorkdayRequestId = 100;</code>
         */
        CurrentWorkdayRequestId(99, 100),
        /**
         * <code>WorkdayActionRequestId = 101;</code>
         */
        WorkdayActionRequestId(100, 101),
        /**
         * <code>CurrentWorkdayChangedNotificationId = 102;</code>
         */
        CurrentWorkdayChangedNotificationId(101, 102),
        /**
         * <code>ClientLocationRequestId = 103;</code>
         */
        ClientLocationRequestId(102, 103),
        /**
         * <code>ClientLocationResponseId = 104;</code>
         */
        ClientLocationResponseId(103, 104),
        /**
         * <code>PushTokenRequestId = 105;</code>
         */
        PushTokenRequestId(104, 105),;

        /**
         * <code>ErrorResponseId = 1;</code>
         */
        public static final int ErrorResponseId_VALUE = 1;
        /**
         * <code>LoginRequestId = 2;</code>
         */
        public static final int LoginRequestId_VALUE = 2;
        /**
         * <code>LoginResponseId = 3;</code>
         */
        public static final int LoginResponseId_VALUE = 3;
        /**
         * <code>ZoneRequestId = 4;</code>
         */
        public static final int ZoneRequestId_VALUE = 4;
        /**
         * <code>ZoneResponseId = 5;</code>
         */
        public static final int ZoneResponseId_VALUE = 5;
        /**
         * <code>ZoneNotificationId = 6;</code>
         */
        public static final int ZoneNotificationId_VALUE = 6;
        /**
         * <code>GetOrdersRequestId = 7;</code>
         */
        public static final int GetOrdersRequestId_VALUE = 7;
        /**
         * <code>GetOrdersResponseId = 8;</code>
         */
        public static final int GetOrdersResponseId_VALUE = 8;
        /**
         * <code>OrdersChangedNotificationId = 9;</code>
         */
        public static final int OrdersChangedNotificationId_VALUE = 9;
        /**
         * <code>MyLocationId = 10;</code>
         */
        public static final int MyLocationId_VALUE = 10;
        /**
         * <code>NextOrderStateRequestId = 11;</code>
         */
        public static final int NextOrderStateRequestId_VALUE = 11;
        /**
         * <code>SuccessResponseId = 12;</code>
         */
        public static final int SuccessResponseId_VALUE = 12;
        /**
         * <code>AddMarkupId = 13;</code>
         */
        public static final int AddMarkupId_VALUE = 13;
        /**
         * <code>RemoveMarkupId = 14;</code>
         */
        public static final int RemoveMarkupId_VALUE = 14;
        /**
         * <code>ConfirmOrderId = 15;</code>
         */
        public static final int ConfirmOrderId_VALUE = 15;
        /**
         * <code>CancelOrderId = 16;</code>
         */
        public static final int CancelOrderId_VALUE = 16;
        /**
         * <code>GetRatesRequestId = 17;</code>
         */
        public static final int GetRatesRequestId_VALUE = 17;
        /**
         * <code>GetRatesResponseId = 18;</code>
         */
        public static final int GetRatesResponseId_VALUE = 18;
        /**
         * <code>RatesChangedNotificationId = 19;</code>
         */
        public static final int RatesChangedNotificationId_VALUE = 19;
        /**
         * <code>GetOrderStateRequestId = 20;</code>
         */
        public static final int GetOrderStateRequestId_VALUE = 20;
        /**
         * <code>GetOrderStateResponseId = 21;</code>
         */
        public static final int GetOrderStateResponseId_VALUE = 21;
        /**
         * <code>UpdateOrderStateRequestId = 22;</code>
         */
        public static final int UpdateOrderStateRequestId_VALUE = 22;
        /**
         * <code>GetCancelReasonsRequestId = 23;</code>
         */
        public static final int GetCancelReasonsRequestId_VALUE = 23;
        /**
         * <code>GetCancelReasonsResponseId = 24;</code>
         */
        public static final int GetCancelReasonsResponseId_VALUE = 24;
        /**
         * <code>GetMyActiveOrderRequestId = 25;</code>
         */
        public static final int GetMyActiveOrderRequestId_VALUE = 25;
        /**
         * <code>GetMyActiveOrderResponseId = 26;</code>
         */
        public static final int GetMyActiveOrderResponseId_VALUE = 26;
        /**
         * <code>GetArrivalTimesRequestId = 27;</code>
         */
        public static final int GetArrivalTimesRequestId_VALUE = 27;
        /**
         * <code>GetArrivalTimesResponseId = 28;</code>
         */
        public static final int GetArrivalTimesResponseId_VALUE = 28;
        /**
         * <code>FinishOrderRequestId = 29;</code>
         */
        public static final int FinishOrderRequestId_VALUE = 29;
        /**
         * <code>CallOperatorRequestId = 30;</code>
         */
        public static final int CallOperatorRequestId_VALUE = 30;
        /**
         * <code>CallClientRequestId = 31;</code>
         */
        public static final int CallClientRequestId_VALUE = 31;
        /**
         * <code>CurbRequestId = 32;</code>
         */
        public static final int CurbRequestId_VALUE = 32;
        /**
         * <code>CurbResponseId = 33;</code>
         */
        public static final int CurbResponseId_VALUE = 33;
        /**
         * <code>NewOrderNotificationId = 34;</code>
         */
        public static final int NewOrderNotificationId_VALUE = 34;
        /**
         * <code>RejectOrderRequestId = 35;</code>
         */
        public static final int RejectOrderRequestId_VALUE = 35;
        /**
         * <code>AssignOrderNotificationId = 36;</code>
         */
        public static final int AssignOrderNotificationId_VALUE = 36;
        /**
         * <code>HelpRequestId = 37;</code>
         */
        public static final int HelpRequestId_VALUE = 37;
        /**
         * <code>NewMessageNotificationId = 38;</code>
         */
        public static final int NewMessageNotificationId_VALUE = 38;
        /**
         * <code>BreakRequestId = 39;</code>
         */
        public static final int BreakRequestId_VALUE = 39;
        /**
         * <code>GetSettingsRequestId = 40;</code>
         */
        public static final int GetSettingsRequestId_VALUE = 40;
        /**
         * <code>GetSettingsResponseId = 41;</code>
         */
        public static final int GetSettingsResponseId_VALUE = 41;
        /**
         * <code>LineApproveNotificationId = 42;</code>
         */
        public static final int LineApproveNotificationId_VALUE = 42;
        /**
         * <code>LineApproveFileId = 43;</code>
         */
        public static final int LineApproveFileId_VALUE = 43;
        /**
         * <code>LineApproveResultNotificationId = 44;</code>
         */
        public static final int LineApproveResultNotificationId_VALUE = 44;
        /**
         * <code>LineApproveCheckStateId = 45;</code>
         */
        public static final int LineApproveCheckStateId_VALUE = 45;
        /**
         * <code>ZoneStatisticsRequestId = 46;</code>
         */
        public static final int ZoneStatisticsRequestId_VALUE = 46;
        /**
         * <code>ZoneStatisticsResponseId = 47;</code>
         */
        public static final int ZoneStatisticsResponseId_VALUE = 47;
        /**
         * <code>RegistrateInZoneRequestId = 48;</code>
         */
        public static final int RegistrateInZoneRequestId_VALUE = 48;
        /**
         * <code>ZoneRegistrationChangedNotificationId = 49;</code>
         */
        public static final int ZoneRegistrationChangedNotificationId_VALUE = 49;
        /**
         * <code>AccountBalanceRequestId = 50;</code>
         */
        public static final int AccountBalanceRequestId_VALUE = 50;
        /**
         * <code>AccountBalanceResponseId = 51;</code>
         */
        public static final int AccountBalanceResponseId_VALUE = 51;
        /**
         * <code>AccountTransactionsRequestId = 52;</code>
         */
        public static final int AccountTransactionsRequestId_VALUE = 52;
        /**
         * <code>AccountTransactionsResponseId = 53;</code>
         */
        public static final int AccountTransactionsResponseId_VALUE = 53;
        /**
         * <code>GetPhrasesRequestId = 54;</code>
         */
        public static final int GetPhrasesRequestId_VALUE = 54;
        /**
         * <code>GetPhrasesResponseId = 55;</code>
         */
        public static final int GetPhrasesResponseId_VALUE = 55;
        /**
         * <code>GetCitiesRequestId = 56;</code>
         */
        public static final int GetCitiesRequestId_VALUE = 56;
        /**
         * <code>GetCitiesResponseId = 57;</code>
         */
        public static final int GetCitiesResponseId_VALUE = 57;
        /**
         * <code>CitiesChangedNotificationId = 58;</code>
         */
        public static final int CitiesChangedNotificationId_VALUE = 58;
        /**
         * <code>BuildRouteRequestId = 59;</code>
         */
        public static final int BuildRouteRequestId_VALUE = 59;
        /**
         * <code>BuildRouteResponseId = 60;</code>
         */
        public static final int BuildRouteResponseId_VALUE = 60;
        /**
         * <code>PromisePaymentRequestId = 61;</code>
         */
        public static final int PromisePaymentRequestId_VALUE = 61;
        /**
         * <code>ChangeWaitStateRequestId = 62;</code>
         */
        public static final int ChangeWaitStateRequestId_VALUE = 62;
        /**
         * <code>ShowQuestionNotificationId = 63;</code>
         */
        public static final int ShowQuestionNotificationId_VALUE = 63;
        /**
         * <code>QuestionResultRequestId = 64;</code>
         */
        public static final int QuestionResultRequestId_VALUE = 64;
        /**
         * <code>MessagesRequestId = 65;</code>
         */
        public static final int MessagesRequestId_VALUE = 65;
        /**
         * <code>MessagesResponseId = 66;</code>
         */
        public static final int MessagesResponseId_VALUE = 66;
        /**
         * <code>DriverInfoRequestId = 67;</code>
         */
        public static final int DriverInfoRequestId_VALUE = 67;
        /**
         * <code>DriverInfoResponseId = 68;</code>
         */
        public static final int DriverInfoResponseId_VALUE = 68;
        /**
         * <code>SelectCarRequestId = 69;</code>
         */
        public static final int SelectCarRequestId_VALUE = 69;
        /**
         * <code>TripHistoryRequestId = 70;</code>
         */
        public static final int TripHistoryRequestId_VALUE = 70;
        /**
         * <code>TripHistoryResponseId = 71;</code>
         */
        public static final int TripHistoryResponseId_VALUE = 71;
        /**
         * <code>AddressTagsRequestId = 72;</code>
         */
        public static final int AddressTagsRequestId_VALUE = 72;
        /**
         * <code>AddressTagsResponseId = 73;</code>
         */
        public static final int AddressTagsResponseId_VALUE = 73;
        /**
         * <code>AddressSearchRequestId = 74;</code>
         */
        public static final int AddressSearchRequestId_VALUE = 74;
        /**
         * <code>AddressSearchResponseId = 75;</code>
         */
        public static final int AddressSearchResponseId_VALUE = 75;
        /**
         * <code>UpdateOrderAddressesRequestId = 76;</code>
         */
        public static final int UpdateOrderAddressesRequestId_VALUE = 76;
        /**
         * <code>TodayStatisticsRequestId = 77;</code>
         */
        public static final int TodayStatisticsRequestId_VALUE = 77;
        /**
         * <code>TodayStatisticsResponseId = 78;</code>
         */
        public static final int TodayStatisticsResponseId_VALUE = 78;
        /**
         * <code>ReferralsRequestId = 79;</code>
         */
        public static final int ReferralsRequestId_VALUE = 79;
        /**
         * <code>ReferralsResponseId = 80;</code>
         */
        public static final int ReferralsResponseId_VALUE = 80;
        /**
         * <code>DriverOptionsRequestId = 81;</code>
         */
        public static final int DriverOptionsRequestId_VALUE = 81;
        /**
         * <code>DriverOptionsResponseId = 82;</code>
         */
        public static final int DriverOptionsResponseId_VALUE = 82;
        /**
         * <code>UpdateDriverOptionRequestsId = 83;</code>
         */
        public static final int UpdateDriverOptionRequestsId_VALUE = 83;
        /**
         * <code>DriverDocumentsRequestId = 84;</code>
         */
        public static final int DriverDocumentsRequestId_VALUE = 84;
        /**
         * <code>DriverDocumentsResponseId = 85;</code>
         */
        public static final int DriverDocumentsResponseId_VALUE = 85;
        /**
         * <code>ActivateCodeRequestId = 86;</code>
         */
        public static final int ActivateCodeRequestId_VALUE = 86;
        /**
         * <code>SelectCarRateRequestId = 87;</code>
         */
        public static final int SelectCarRateRequestId_VALUE = 87;
        /**
         * <code>RateEditorRequestId = 88;</code>
         */
        public static final int RateEditorRequestId_VALUE = 88;
        /**
         * <code>RateEditorResponseId = 89;</code>
         */
        public static final int RateEditorResponseId_VALUE = 89;
        /**
         * <code>UpdateRateRequestId = 90;</code>
         */
        public static final int UpdateRateRequestId_VALUE = 90;
        /**
         * <code>SuitableZoneRequestId = 91;</code>
         */
        public static final int SuitableZoneRequestId_VALUE = 91;
        /**
         * <code>SuitableZoneResponseId = 92;</code>
         */
        public static final int SuitableZoneResponseId_VALUE = 92;
        /**
         * <code>ZonesRequestId = 93;</code>
         */
        public static final int ZonesRequestId_VALUE = 93;
        /**
         * <code>ZonesResponseId = 94;</code>
         */
        public static final int ZonesResponseId_VALUE = 94;
        /**
         * <code>ArrivalTimeRequestId = 95;</code>
         */
        public static final int ArrivalTimeRequestId_VALUE = 95;
        /**
         * <code>ArrivalTimeResponseId = 96;</code>
         */
        public static final int ArrivalTimeResponseId_VALUE = 96;
        /**
         * <code>GoodbyeNotificationId = 97;</code>
         */
        public static final int GoodbyeNotificationId_VALUE = 97;
        /**
         * <code>NextOrderStateResponseId = 98;</code>
         */
        public static final int NextOrderStateResponseId_VALUE = 98;
        /**
         * <code>WorkdayResponseId = 99;</code>
         */
        public static final int WorkdayResponseId_VALUE = 99;
        /**
         * <code>CurrentWorkdayRequestId = 100;</code>
         */
        public static final int CurrentWorkdayRequestId_VALUE = 100;
        /**
         * <code>WorkdayActionRequestId = 101;</code>
         */
        public static final int WorkdayActionRequestId_VALUE = 101;
        /**
         * <code>CurrentWorkdayChangedNotificationId = 102;</code>
         */
        public static final int CurrentWorkdayChangedNotificationId_VALUE = 102;
        /**
         * <code>ClientLocationRequestId = 103;</code>
         */
        public static final int ClientLocationRequestId_VALUE = 103;
        /**
         * <code>ClientLocationResponseId = 104;</code>
         */
        public static final int ClientLocationResponseId_VALUE = 104;
        /**
         * <code>PushTokenRequestId = 105;</code>
         */
        public static final int PushTokenRequestId_VALUE = 105;
        /**
         * Lookup object that internalGetValueMap() hands out. It delegates to valueOf(int), so
         * findValueByNumber returns null for any number outside 1 to 105; findValueByNumber(106),
         * for example, gives null. The field is static but not final, and nothing in this class
         * reassigns it.
         */
        private static Internal.EnumLiteMap<ObjectTypeId> internalValueMap = new Internal.EnumLiteMap<ObjectTypeId>() {
            // No caching: each call goes through the switch in valueOf(int).
            public ObjectTypeId findValueByNumber(int number) {
                // Uses the same lookup as the public valueOf(int), so map lookups and direct calls
                // always agree on which numbers are known.
                return ObjectTypeId.valueOf(number);
            }
        };
        /**
         * Copy of values() in declaration order, taken once so that valueOf(EnumValueDescriptor)
         * can index it without allocating a fresh array each time. Position i must hold the
         * constant whose index field is i. That holds because the constants are declared in index
         * order from 0 to 104. Reordering constants without renumbering them would make descriptor
         * lookups return the wrong constant.
         */
        private static final ObjectTypeId[] VALUES = values();

        /**
         * 0-based position of this value in the enum descriptor's value list, read only by
         * getValueDescriptor(). For every constant here it equals ordinal() and equals value minus
         * 1; ZoneRequestId, for example, has index 3 and number 4.
         */
        private final int index;
        /**
         * Number written on the wire and matched by valueOf(int). Across the constants it runs
         * from 1 to 105 with no gaps and no duplicates.
         */
        private final int value;

        /**
         * Returns the wire number, not the index or ordinal: ErrorResponseId is the first constant
         * but gives 1. Final, so a constant body cannot override it.
         */
        public final int getNumber() {
            return value;
        }

        /**
         * Maps a wire number to its constant through an explicit switch, so undeclared numbers
         * fall through to null instead of throwing. The case labels mirror each constant's value
         * field one for one. A constant added without a matching case would decode to null. This
         * overloads the valueOf(String) that Java generates for every enum, which looks a constant
         * up by name and throws IllegalArgumentException on a miss.
         */
        public static ObjectTypeId valueOf(int value) {
            // Each case returns the constant whose value field equals its label. Labels run from 1
            // to 105.
            switch (value) {
                // Lowest defined number; 0 and negative numbers have no case and reach the
                // default.
                case 1:
                    return ErrorResponseId;
                case 2:
                    return LoginRequestId;
                case 3:
                    return LoginResponseId;
                case 4:
                    return ZoneRequestId;
                case 5:
                    return ZoneResponseId;
                case 6:
                    return ZoneNotificationId;
                case 7:
                    return GetOrdersRequestId;
                case 8:
                    return GetOrdersResponseId;
                case 9:
                    return OrdersChangedNotificationId;
                case 10:
                    return MyLocationId;
                case 11:
                    return NextOrderStateRequestId;
                case 12:
                    return SuccessResponseId;
                case 13:
                    return AddMarkupId;
                case 14:
                    return RemoveMarkupId;
                case 15:
                    return ConfirmOrderId;
                case 16:
                    return CancelOrderId;
                case 17:
                    return GetRatesRequestId;
                case 18:
                    return GetRatesResponseId;
                case 19:
                    return RatesChangedNotificationId;
                case 20:
                    return GetOrderStateRequestId;
                case 21:
                    return GetOrderStateResponseId;
                case 22:
                    return UpdateOrderStateRequestId;
                case 23:
                    return GetCancelReasonsRequestId;
                case 24:
                    return GetCancelReasonsResponseId;
                case 25:
                    return GetMyActiveOrderRequestId;
                case 26:
                    return GetMyActiveOrderResponseId;
                case 27:
                    return GetArrivalTimesRequestId;
                case 28:
                    return GetArrivalTimesResponseId;
                case 29:
                    return FinishOrderRequestId;
                case 30:
                    return CallOperatorRequestId;
                case 31:
                    return CallClientRequestId;
                case 32:
                    return CurbRequestId;
                case 33:
                    return CurbResponseId;
                case 34:
                    return NewOrderNotificationId;
                case 35:
                    return RejectOrderRequestId;
                case 36:
                    return AssignOrderNotificationId;
                case 37:
                    return HelpRequestId;
                case 38:
                    return NewMessageNotificationId;
                case 39:
                    return BreakRequestId;
                case 40:
                    return GetSettingsRequestId;
                case 41:
                    return GetSettingsResponseId;
                case 42:
                    return LineApproveNotificationId;
                case 43:
                    return LineApproveFileId;
                case 44:
                    return LineApproveResultNotificationId;
                case 45:
                    return LineApproveCheckStateId;
                case 46:
                    return ZoneStatisticsRequestId;
                case 47:
                    return ZoneStatisticsResponseId;
                case 48:
                    return RegistrateInZoneRequestId;
                case 49:
                    return ZoneRegistrationChangedNotificationId;
                case 50:
                    return AccountBalanceRequestId;
                case 51:
                    return AccountBalanceResponseId;
                case 52:
                    return AccountTransactionsRequestId;
                case 53:
                    return AccountTransactionsResponseId;
                case 54:
                    return GetPhrasesRequestId;
                case 55:
                    return GetPhrasesResponseId;
                case 56:
                    return GetCitiesRequestId;
                case 57:
                    return GetCitiesResponseId;
                case 58:
                    return CitiesChangedNotificationId;
                case 59:
                    return BuildRouteRequestId;
                case 60:
                    return BuildRouteResponseId;
                case 61:
                    return PromisePaymentRequestId;
                case 62:
                    return ChangeWaitStateRequestId;
                case 63:
                    return ShowQuestionNotificationId;
                case 64:
                    return QuestionResultRequestId;
                case 65:
                    return MessagesRequestId;
                case 66:
                    return MessagesResponseId;
                case 67:
                    return DriverInfoRequestId;
                case 68:
                    return DriverInfoResponseId;
                case 69:
                    return SelectCarRequestId;
                case 70:
                    return TripHistoryRequestId;
                case 71:
                    return TripHistoryResponseId;
                case 72:
                    return AddressTagsRequestId;
                case 73:
                    return AddressTagsResponseId;
                case 74:
                    return AddressSearchRequestId;
                case 75:
                    return AddressSearchResponseId;
                case 76:
                    return UpdateOrderAddressesRequestId;
                case 77:
                    return TodayStatisticsRequestId;
                case 78:
                    return TodayStatisticsResponseId;
                case 79:
                    return ReferralsRequestId;
                case 80:
                    return ReferralsResponseId;
                case 81:
                    return DriverOptionsRequestId;
                case 82:
                    return DriverOptionsResponseId;
                case 83:
                    return UpdateDriverOptionRequestsId;
                case 84:
                    return DriverDocumentsRequestId;
                case 85:
                    return DriverDocumentsResponseId;
                case 86:
                    return ActivateCodeRequestId;
                case 87:
                    return SelectCarRateRequestId;
                case 88:
                    return RateEditorRequestId;
                case 89:
                    return RateEditorResponseId;
                case 90:
                    return UpdateRateRequestId;
                case 91:
                    return SuitableZoneRequestId;
                case 92:
                    return SuitableZoneResponseId;
                case 93:
                    return ZonesRequestId;
                case 94:
                    return ZonesResponseId;
                case 95:
                    return ArrivalTimeRequestId;
                case 96:
                    return ArrivalTimeResponseId;
                case 97:
                    return GoodbyeNotificationId;
                case 98:
                    return NextOrderStateResponseId;
                case 99:
                    return WorkdayResponseId;
                case 100:
                    return CurrentWorkdayRequestId;
                case 101:
                    return WorkdayActionRequestId;
                case 102:
                    return CurrentWorkdayChangedNotificationId;
                case 103:
                    return ClientLocationRequestId;
                case 104:
                    return ClientLocationResponseId;
                // Highest defined number; 106 and above have no case and reach the default.
                case 105:
                    return PushTokenRequestId;
                // Every number outside 1 to 105 lands here. Returning null instead of throwing
                // leaves the decision to the caller, which must null-check the result;
                // valueOf(0).getNumber(), for example, throws a NullPointerException.
                default:
                    return null;
            }
        }

        /**
         * Returns the same shared map instance on every call. Anything that decodes numbers
         * through it inherits the null result for unknown numbers.
         */
        public static Internal.EnumLiteMap<ObjectTypeId> internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Looks up this constant's descriptor by index, not by number. LoginRequestId has index 1
         * and number 2, so it reads position 1 of the descriptor's value list. It goes through the
         * static getDescriptor(), so it depends on ObjectIds having finished static
         * initialization.
         */
        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            // get(index) throws IndexOutOfBoundsException if the descriptor lists fewer values
            // than the enum has constants.
            return getDescriptor().getValues().get(index);
        }

        /**
         * Instance form of the static getDescriptor(); every constant returns the same
         * EnumDescriptor.
         */
        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        /**
         * Resolves the descriptor on each call rather than caching it. It throws a
         * NullPointerException while ObjectIds.descriptor is still null, which is the case before
         * the static block's callback has run.
         */
        public static final Descriptors.EnumDescriptor getDescriptor() {
            // get(0) picks the first enum type in the built file, and the rest of this enum
            // assumes that type is ObjectTypeId itself.
            return ObjectIds.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Reverse of getValueDescriptor(): maps a descriptor value back to its constant by
         * position, after checking that the value belongs to this enum type.
         */
        public static ObjectTypeId valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Compares by reference. A value from a separately built copy of an equal enum is
            // rejected even if its names and numbers match, because its type is a different
            // EnumDescriptor object.
            if (desc.getType() != getDescriptor()) {
                // The message is fixed text and does not name the type that was actually passed.
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // Indexes VALUES by the value's 0-based position; a descriptor value with index 104,
            // for example, yields PushTokenRequestId. The result is correct only while the
            // descriptor's value order matches declaration order. An index above 104 would throw
            // ArrayIndexOutOfBoundsException.
            return VALUES[desc.getIndex()];
        }

        /**
         * Enum constructors are implicitly private. Each constant passes its descriptor position
         * and its wire number, which differ by exactly 1 throughout the list; ErrorResponseId, for
         * example, passes (0, 1).
         */
        ObjectTypeId(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Adds the extension to a registry the caller owns. Parsing MessageOptions with that registry
     * then recognizes the extension instead of keeping its bytes as an unknown field. Being a
     * static method, the first call also triggers ObjectIds' static initialization, so
     * objectTypeId is already bound to its descriptor when it is added.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // objectTypeId is the only extension this class declares, so this is the only entry added.
        registry.add(objectTypeId);
    }

    /**
     * Returns the descriptor that the static block's callback stored; it is the same instance on
     * every call after initialization. ObjectTypeId.getDescriptor(), and through it
     * getValueDescriptor() and valueOf(EnumValueDescriptor), all reach the descriptor through this
     * method.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
