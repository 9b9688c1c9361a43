/*
 * Generic dialog whose content view, size, outside-touch behaviour and optional theme are gathered
 * by the nested Builder and applied when the dialog is created. The Builder inflates a layout
 * first, then attaches click listeners and text to views found inside that layout, so
 * setContentLayout must be called before setViewClickListener or setViewText. build uses the
 * themed constructor only when a theme was set. onCreate installs the view, centres the window and
 * writes the stored width and height into its layout params.
 */
package com.lanvolia.heart.authorization;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CustomDialog extends Dialog {
    private int height;
    private int width;
    private Context context;
    private boolean canceledOnTouchOutside;
    private View contentView;

    /**
     * Copies the builder's settings and uses the platform's default dialog theme.
     */
    public CustomDialog(Builder builder) {
        super(builder.context);
        this.context = builder.context;
        this.height = builder.height;
        this.width = builder.width;
        this.canceledOnTouchOutside = builder.canceledOnTouchOutside;
        this.contentView = builder.view;
    }

    public CustomDialog(Builder builder, int themeResId) {
        super(builder.context, themeResId);
        this.context = builder.context;
        this.height = builder.height;
        this.width = builder.width;
        this.canceledOnTouchOutside = builder.canceledOnTouchOutside;
        this.contentView = builder.view;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Width and height are pixel values from the Builder's dimension lookups; a size that was
        // never set stays 0 and is written into the params as 0.
        params.gravity = Gravity.CENTER;
        params.height = height;
        params.width = width;
        window.setAttributes(params);
    }

    public static final class Builder{
        private Context context;
        private int height,width;
        private boolean canceledOnTouchOutside;
        private View view;
        /**
         * -1 means no theme was chosen; build checks for it to pick between the two constructors.
         */
        private int themeResId=-1;

        public Builder(Context context){
            this.context = context;
        }

        public Builder setContentLayout(int resId){
            // The layout is inflated with no parent, so the inflater does not apply the root's XML
            // layout params. Every later findViewById call searches this view.
            view = LayoutInflater.from(context).inflate(resId, null);
            return this;
        }
        /**
         * Looks up viewId inside the inflated layout, so setContentLayout must already have run;
         * the listener is attached immediately, before the dialog exists.
         */
        public Builder setViewClickListener(int viewId, View.OnClickListener listener){
            View view = this.view.findViewById(viewId);
            view.setOnClickListener(listener);
            return this;
        }
        public Builder setViewText(int viewId, String viewText){
            TextView view = (TextView)this.view.findViewById(viewId);
            view.setText(viewText);
            return this;
        }
        public CustomDialog build(){
            if(themeResId!=-1){
                return new CustomDialog(this,themeResId);
            }else{
                return new CustomDialog(this);
            }
        }
        /**
         * Takes a dimension resource id, not a raw size. getDimensionPixelOffset turns it into
         * whole pixels by truncating, so 100.7px becomes 100.
         */
        public Builder setHeight(int resId){
            this.height = context.getResources().getDimensionPixelOffset(resId);
            return this;
        }
        public Builder setWidth(int resId){
            this.width = context.getResources().getDimensionPixelOffset(resId);
            return this;
        }
        public Builder setThemeStyle(int themeStyleId) {
            this.themeResId = themeStyleId;
            return this;
        }
    }
}
