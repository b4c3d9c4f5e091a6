/*
 * RelativeLayout that copies its own enabled state to every direct child, both after inflation and
 * on each setEnabled call, so the children enable and disable together with the container.
 */
package ru.zenlaro.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ActionLayout extends RelativeLayout{

    public ActionLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public ActionLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ActionLayout(Context context){
        super(context);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        // Runs once the XML children are attached, so a layout declared disabled also starts with
        // disabled children.
        updateEnabled();
    }

    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        updateEnabled();
    }

    private void updateEnabled(){
        // Only direct children are updated; deeper descendants change only if a child passes the
        // state on itself.
        for(int i = 0; i < getChildCount(); ++i){
            getChildAt(i).setEnabled(isEnabled());
        }
    }
}
