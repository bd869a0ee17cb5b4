/*
 * Lists messages with title, body, date and a fixed icon, using BaseListAdapter's row reuse. A
 * MessageFiller looks up the four child views once and refills them for each message.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Message;

public class MessageAdapter extends BaseListAdapter<Message> {

    public MessageAdapter(Context context) {
        super(context);
    }

    @Override
    public IBaseFiller<Message> createFiller() {
        return new MessageFiller();
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    class MessageFiller implements IBaseFiller<Message> {
        private ImageView _imgIcon;
        private TextView _txtTitle;
        private TextView _messageDate;
        private TextView _txtBody;

        @Override
        public int getLayoutResource() {
            return R.layout.message_item;
        }

        @Override
        public void bindView(View v) {
            _imgIcon = v.findViewById(R.id.messageIcon);
            _txtTitle = v.findViewById(R.id.messageTitle);
            // The id is spelled mesageDate and must match the layout as it is.
            _messageDate = v.findViewById(R.id.mesageDate);
            _txtBody = v.findViewById(R.id.messageBody);
        }

        @Override
        public void fillView(Message item) {
            // The title is set when the message has one, and cleared otherwise.
            if (item.hasTitle()) {
                _txtTitle.setText(item.getTitle());
            } else {
                _txtTitle.setText("");
            }
            _txtBody.setText(item.getText());
            // The date text follows the shared OrderUtils formatter rather than a format chosen
            // here.
            _messageDate.setText(item.getDate().toString(OrderUtils.getDateTimeFormatter()));
            // Every row shows the same icon.
            _imgIcon.setImageResource(R.drawable.message_title);
        }
    }
}
