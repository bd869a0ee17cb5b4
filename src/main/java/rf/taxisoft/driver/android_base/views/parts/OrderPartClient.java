/*
 * Fills the client block of an order view: avatar, name and a call button, all found under the
 * given parent view. The avatar loads in the background through ImageUtils, and the view's tag
 * records the last requested URL, so a repeat call with the same URL does nothing and a late
 * result for an older URL is dropped. The block's container is shown only while both the available
 * and visible flags are true.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.ImageUtils;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartClient {
    private final CircleImageView _avatar;
    private final ImageView _call;
    private final TextView _name;
    private final View _container;

    /**
     * Starts false, so the first updateVisible call hides the container until setAvailable(true)
     * is called.
     */
    private boolean _available = false;
    private boolean _visible = true;

    public OrderPartClient(View parent) {
        _container = parent.findViewById(R.id.order_client_info_container);
        _avatar = parent.findViewById(R.id.client_avatar);
        _name = parent.findViewById(R.id.orders_list_item_client);
        _call = parent.findViewById(R.id.orders_list_item_call_client);
    }

    public void setCallVisible(boolean visible) {
        // INVISIBLE keeps the button's space in the layout, so the row does not shift.
        _call.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setCallClickListener(View.OnClickListener listener) {
        _call.setOnClickListener(listener);
    }

    public void setAvatar(String image) {
        // A null or empty URL leaves the current avatar and tag as they are.
        if(image == null || image.isEmpty()) {
            return;
        }

        // The tag holds the URL of the last requested avatar, so the same image is not loaded twice
        String tag = (String) _avatar.getTag();
        if(tag == null || !tag.equals(image)) {
            _avatar.setTag(image);

            final String requested = image;
            ImageUtils.LoadImage(image).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                @Override
                protected Void run(TaskResult<Bitmap> data) throws Exception {
                    // The tag may have moved on to another URL while this one loaded; a failed
                    // load leaves the avatar unchanged.
                    if(data.isComplete() && requested.equals(_avatar.getTag())) {
                        _avatar.setImageBitmap(data.getResult());
                    }
                    return null;
                }
            });
        }
    }

    public void setName(String name) {
        ViewUtils.setTextViewText(_name, name);
    }

    public void setVisible(boolean visible) {
        _visible = visible;
        updateVisible();
    }

    public void setAvailable(boolean available) {
        _available = available;
        updateVisible();
    }

    private void updateVisible() {
        _container.setVisibility(_available && _visible ? View.VISIBLE : View.GONE);
    }
}
