/*
 * Builds Android toasts from the custom toast_layout view in two ways. The static makeText, and
 * the success, info and error presets that call it, return a configured Toast that the caller
 * still has to show. The Builder collects a context, message and text color, then show() copies
 * them into a CustomToast, inflates the layout, applies them and displays the toast at once.
 * Unlike makeText, the Builder path sets only the text and its color and leaves the icon,
 * background and tail as the layout defines them.
 */
package com.cytalor.analyp.listeners;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cytalor.analyp.R;

public class CustomToast {
    /**
     * Long duration used by the three presets and by every toast shown through the Builder.
     */
    public static int LONG = Toast.LENGTH_LONG;
    private final Context context;
    private final String message;
    private final Integer textColorId;
    /**
     * Written by inflateToastLayout and read by configureToast, so the layout must be inflated
     * before it is configured.
     */
    private View toastLayout;

    private CustomToast(Builder builder) {
        this.context = builder.context;
        this.message = builder.message;
        this.textColorId = builder.textColorId;
    }

    /**
     * Green background, white text, verified-user icon, long duration and no tail; info and error
     * differ only in icon and background color.
     */
    public static Toast success(Context context, String message) {
        return CustomToast.makeText(context, message, LONG, R.drawable.ic_verified_user,
                R.color.green, R.color.colorWhite, false);
    }
    public static Toast info(Context context, String message) {
        return CustomToast.makeText(context, message, LONG, R.drawable.ic_dialog_info,
                R.color.blue, R.color.colorWhite, false);
    }
    public static Toast error(Context context, String message) {
        return CustomToast.makeText(context, message, LONG, R.drawable.ic_error,
                R.color.red, R.color.colorWhite, false);
    }

    /**
     * Every null argument has a fallback: a null message or icon hides that view, a null duration
     * becomes long, a null bgcolor becomes insta_red, and a null textColor becomes white. The
     * returned toast is not shown yet.
     */
    public static Toast makeText(Context context, String message, Integer duration, Integer icon, Integer bgcolor, Integer textColor, Boolean showTail) {
        View toastLayout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        Toast toast = new Toast(context);
        toast.setView(toastLayout);

        LinearLayout toastContainer = toastLayout.findViewById(R.id.toastContainer);
        TextView toastText = toastLayout.findViewById(R.id.tvToastMsg);
        ImageView imgIndicator = toastLayout.findViewById(R.id.imgTail);
        ImageView imgIcon = toastLayout.findViewById(R.id.imgIcon);

        if (message != null) {
            toastText.setText(message);
        } else {
            toastText.setVisibility(View.GONE);
        }
        if (duration != null) {
            toast.setDuration(duration);
        } else {
            toast.setDuration(Toast.LENGTH_LONG);
        }
        if (icon != null) {
            imgIcon.setImageResource(icon);
        } else {
            imgIcon.setVisibility(View.GONE);
        }
        // The same color fills the container and tints the tail image with SRC_IN, so a visible
        // tail matches the toast body.
        if (bgcolor != null) {
            toastContainer.setBackgroundColor(context.getResources()
                    .getColor(bgcolor));
            imgIndicator.setColorFilter(
                    ContextCompat.getColor(context, bgcolor),
                    PorterDuff.Mode.SRC_IN
            );
        } else {
            toastContainer.setBackgroundColor(context.getResources()
                    .getColor(R.color.insta_red));
            imgIndicator.setColorFilter(
                    ContextCompat.getColor(context, R.color.insta_red),
                    PorterDuff.Mode.SRC_IN
            );
        }

        if (textColor != null) {
            toastText.setTextColor(context.getResources()
                    .getColor(textColor));
        } else {
            toastText.setTextColor(context.getResources()
                    .getColor(R.color.colorWhite));
        }
        // Checking for null first keeps a null Boolean from failing on unboxing; null counts as
        // false.
        if (showTail != null && showTail) {
            imgIndicator.setVisibility(View.VISIBLE);
        } else {
            imgIndicator.setVisibility(View.GONE);
        }


        return toast;
    }

    /**
     * The order matters because configureToast reads the view that inflateToastLayout has just
     * created.
     */
    private void show() {
        inflateToastLayout();
        configureToast().show();
    }

    private void inflateToastLayout() {
        this.toastLayout = LayoutInflater.from(this.context).inflate(R.layout.toast_layout, null);
    }

    private Toast configureToast() {
        Toast toast = new Toast(this.context);
        toast.setView(this.toastLayout);
        TextView toastText = toastLayout.findViewById(R.id.tvToastMsg);

        if (this.message != null) {
            toastText.setText(this.message);
        } else {
            toastText.setVisibility(View.GONE);
        }
        if (this.textColorId != null) {
            toastText.setTextColor(this.context.getResources()
                    .getColor(this.textColorId));
        } else {
            toastText.setTextColor(this.context.getResources()
                    .getColor(R.color.colorWhite));
        }

        toast.setDuration(LONG);
        return toast;
    }


    /**
     * The builder of the {@link CustomToast}
     */
    public static class Builder {
        private Context context;
        private String message;
        private Integer textColorId;

        /**
         * This leaves the context null, so setContext must be called before show(), because
         * inflating the layout needs a context.
         */
        public Builder() {
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }


        public Builder setText(String message) {
            this.message = message;
            return this;
        }


        public Builder setTextColor(Integer textColorId) {
            this.textColorId = textColorId;
            return this;
        }


        /**
         * Creates a new CustomToast from the builder's current values each time, so one builder
         * can show several toasts.
         */
        public void show() {
            new CustomToast(this).show();
        }
    }

}
