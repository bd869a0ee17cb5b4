package rf.taxisoft.driver.android_base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewUtils {
    /**
     * Позволяет устанавливать значение с помощью методов в LinearLayout для вьюх
     * @param view - View, для параметров которой устанавливаем значение поля
     * @param weight - float, устанавливаемое значение поля
     */
    public static void setWeight(View view, float weight) {
        // The view's layout params must be LinearLayout params, otherwise the cast throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    /**
     * Позволяет получить Resource ID атрибута из текущей Theme
     * @param context - android.content.Context
     * @param attrId - int, ID искомого атрибута
     * @return int - Resource ID
     */
    public static int getThemedResId(Context context, int attrId) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attrId});

        // Returns -1 when the theme lacks the attribute or it is not a resource reference.
        int resId = a.getResourceId(0, -1);
        a.recycle();
        return resId;
    }

    public static int getThemedColorByRef(Context context, int ref) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { ref });
        // The attribute must point to a color resource in the current theme.
        int color = a.getResourceId(0, -1);
        a.recycle();
        return context.getResources().getColor(color);
    }

    public static void setTextViewText(TextView textView, int viewId) {
        Resources res = textView.getResources();
        setTextViewText(textView, res.getString(viewId));
    }

    public static void setTextViewText(TextView textView, String text) {
        String oldValue = textView.getText().toString();
        // Equal text is not set again, which avoids a redundant relayout; null always reaches
        // setText.
        if (text != null && oldValue.equals(text)) {
            return;
        }

        textView.setText(text);
    }

    public static void setViewVisibility(TextView view, int visibility) {
        // An unchanged visibility is not set again.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static float DpToPx(Context context, float dp) {
        // Example: 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }
}
