/*
 * Holds one bank entry with id, name, number, image link, currency and a link string, built from a
 * protobuf Packages.Bank or from plain arguments, and logs each creation. It derives masked forms
 * of the number and builds a list-adapter item by reflection.
 */
package rf.taxisoft.driver.android_base.core;

import android.util.Log;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class Bank {

        private int bankId;
        private String bankName;
        private String bankNumber;
        private String bankImageUrl;
        private String currencyCode;
        private String currencySign;
        private String linkWorkerBank;

        private static final String TAG = "Bank";

        /**
         * Конструктор на основе protobuf-объекта Bank
         */
        public Bank(Packages.Bank protoBank) {
                // Fields absent from the message become empty strings, while bankId is read
                // directly. The argument constructor keeps whatever is passed, nulls included.
                this.bankId = protoBank.getBankId();
                this.bankName = protoBank.hasBankName() ? protoBank.getBankName() : "";
                this.bankNumber = protoBank.hasBankNumber() ? protoBank.getBankNumber() : "";
                this.bankImageUrl = protoBank.hasBankImageUrl() ? protoBank.getBankImageUrl() : "";
                this.currencyCode = protoBank.hasCurrencyCode() ? protoBank.getCurrencyCode() : "";
                this.currencySign = protoBank.hasCurrencySign() ? protoBank.getCurrencySign() : "";
                this.linkWorkerBank = protoBank.hasLinkWorkerBank() ? protoBank.getLinkWorkerBank() : "";

                Log.d(TAG, "Создан объект Bank: " + bankName + " (ID: " + bankId + ")");
        }

        /**
         * Конструктор для создания из параметров
         */
        public Bank(int bankId, String bankName, String bankNumber,
                    String bankImageUrl, String currencyCode,
                    String currencySign, String linkWorkerBank) {
                this.bankId = bankId;
                this.bankName = bankName;
                this.bankNumber = bankNumber;
                this.bankImageUrl = bankImageUrl;
                this.currencyCode = currencyCode;
                this.currencySign = currencySign;
                this.linkWorkerBank = linkWorkerBank;

                Log.d(TAG, "Создан объект Bank: " + bankName + " (ID: " + bankId + ")");
        }

        // Геттеры
        public int getBankId() {
                return bankId;
        }

        public String getBankName() {
                return bankName;
        }

        public String getBankNumber() {
                return bankNumber;
        }

        public String getBankImageUrl() {
                return bankImageUrl;
        }

        public String getCurrencyCode() {
                return currencyCode;
        }

        public String getCurrencySign() {
                return currencySign;
        }

        public String getLinkWorkerBank() {
                return linkWorkerBank;
        }

        /**
         * Получает первые 6 цифр номера банка
         * @return Первые 6 цифр номера, если номер короче - возвращает весь номер
         */
        public String getFirst6Digits() {
                // A null number gives an empty string here rather than null.
                if (bankNumber != null && bankNumber.length() >= 6) {
                        return bankNumber.substring(0, 6);
                }
                return bankNumber != null ? bankNumber : "";
        }

        /**
         * Получает последние 4 цифры номера банка
         * @return Последние 4 цифры номера, если номер короче - возвращает пустую строку
         */
        public String getLast4Digits() {
                // For "1234567890" this yields "7890"; a null number also gives an empty string.
                if (bankNumber != null && bankNumber.length() >= 4) {
                        return bankNumber.substring(bankNumber.length() - 4);
                }
                return "";
        }

        /**
         * Получает отформатированный номер счета (первые 6 + •••• + последние 4)
         * @return Форматированный номер счета
         */
        public String getFormattedAccountNumber() {
                // At ten or more characters the two pieces cannot overlap: "1234567890123456"
                // becomes "123456••••3456". Shorter numbers, and null, come back unmasked.
                if (bankNumber != null && bankNumber.length() >= 10) {
                        return getFirst6Digits() + "••••" + getLast4Digits();
                }
                return bankNumber;
        }

        /**
         * Преобразует в BankItem для использования в адаптере списка
         */
        public Object toBankItem() {
                // BankItem создаётся через рефлексию
                try {
                        // The adapter class is found by name at runtime. Renaming or moving
                        // BankItem, or changing its constructor from an int and five Strings,
                        // lands in the catch below. bankNumber is not passed. Any failure is
                        // logged and null is returned, so callers must check for null.
                        Class<?> bankItemClass = Class.forName("rf.taxisoft.driver.android_base.views.adapters.BankListAdapter$BankItem");
                        return bankItemClass.getConstructor(
                                int.class,
                                String.class,
                                String.class,
                                String.class,
                                String.class,
                                String.class
                        ).newInstance(
                                bankId,
                                bankName,
                                bankImageUrl,
                                currencyCode,
                                currencySign,
                                linkWorkerBank
                        );
                } catch (Exception e) {
                        Log.e(TAG, "Ошибка при создании BankItem: " + e.getMessage(), e);
                        return null;
                }
        }

        @Override
        public String toString() {
                // The text leaves out the image link, the currency sign and the link string.
                return "Bank{" +
                        "bankId=" + bankId +
                        ", bankName='" + bankName + '\'' +
                        ", bankNumber='" + bankNumber + '\'' +
                        ", currencyCode='" + currencyCode + '\'' +
                        '}';
        }
}
