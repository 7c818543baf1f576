/*
 * Shows a modal dialog with a title, a message and one or two buttons, configured through
 * chainable setters that only store values. onCreate, which Dialog runs when the dialog is first
 * shown, reads those stored values into the views, so setters meant to change the text must be
 * called before show(). Button clicks are forwarded to the single OnDialogClickListener, and the
 * dialog never dismisses itself: the listener has to call dismiss().
 */
package com.elrebex.cache;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mlbbjxaz.hy.R;

public class CustomDailog extends Dialog {

    private Button leftBtn;
    private Button rightBtn;
    private TextView titleTv;
    private TextView warningMsgTv;

    private String titleMsg;
    private String warningMsg;
    private String leftBtnMsg;
    private String rightBtnMsg;

    private OnDialogClickListener onClickBottomListener;
    private boolean isSingleBtn = false;
    /**
     * Holds INVALID_LAYOUT_ID until setCustomizedLayout is called, meaning the default layout is
     * used. Any layout passed in must contain tv_title, tv_message, btn_left and btn_right,
     * because onCreate looks up and dereferences all four.
     */
    private int customizedDialogLayout = INVALID_LAYOUT_ID;

    private static final int INVALID_LAYOUT_ID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(customizedDialogLayout == INVALID_LAYOUT_ID ?
                R.layout.layout_custom_dialog : customizedDialogLayout);
        // Replaces the window's default background with a transparent colour, so only what the
        // layout itself draws is visible.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        setCanceledOnTouchOutside(false);
        titleTv = findViewById(R.id.tv_title);
        // An empty or null title keeps whatever text the layout declares, whereas the message
        // below is set even when it is null or empty.
        if (!TextUtils.isEmpty(titleMsg)) {
            titleTv.setText(titleMsg);
        }
        warningMsgTv = findViewById(R.id.tv_message);
        warningMsgTv.setText(warningMsg);
        rightBtn = findViewById(R.id.btn_right);
        if (!TextUtils.isEmpty(rightBtnMsg)) {
            rightBtn.setText(rightBtnMsg);
        }

        // The listener field is read at click time, so a listener set after creation still
        // receives clicks. With no listener, a click does nothing and the dialog stays open.
        rightBtn.setOnClickListener(view -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onRightClick();
            }
        });
        leftBtn = findViewById(R.id.btn_left);
        if (!TextUtils.isEmpty(leftBtnMsg)) {
            leftBtn.setText(leftBtnMsg);
        }
        leftBtn.setOnClickListener(view -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onLeftClick();
            }
        });
        // In single-button mode only the right button remains visible. Its text and listener are
        // still wired as usual.
        if (isSingleBtn) {
            leftBtn.setVisibility(View.GONE);
        }
    }

    public CustomDailog(Context context) {
        super(context);
    }

    public CustomDailog setOnClickBottomListener(OnDialogClickListener listener) {
        this.onClickBottomListener = listener;
        return this;
    }

    public CustomDailog setTitleMsg(String title) {
        this.titleMsg = title;
        return this;
    }

    public CustomDailog setWarningMsg(String warningMsg) {
        this.warningMsg = warningMsg;
        return this;
    }

    public CustomDailog setRightBtnMsg(String rightBtnMsg) {
        this.rightBtnMsg = rightBtnMsg;
        return this;
    }

    public CustomDailog setLeftBtnMsg(String leftBtnMsg) {
        this.leftBtnMsg = leftBtnMsg;
        return this;
    }

    public CustomDailog setSingleBtn(boolean singleBtn) {
        isSingleBtn = singleBtn;
        return this;
    }

    public CustomDailog setCustomizedLayout(int customizedDialogLayout) {
        this.customizedDialogLayout = customizedDialogLayout;
        return this;
    }

    /**
     * Builds and shows a sample dialog with the default layout and both buttons. Each callback
     * closes the dialog before showing its toast.
     */
    public static void initCustomDialogNew(Context context) {
        CustomDailog dialog = new CustomDailog(context);
        dialog.setTitleMsg("温馨提示")
                .setWarningMsg("这是是一个测试弹窗显示信息内容的文本。多来几行看看长度如何。")
                .setOnClickBottomListener(new OnDialogClickListener() {
                    @Override
                    public void onRightClick() {
                        dialog.dismiss();
                        Toast.makeText(context, "xxxx", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLeftClick() {
                        dialog.dismiss();
                        Toast.makeText(context, "ssss", Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Only one listener is held per dialog, and each setOnClickBottomListener call replaces the
     * previous one.
     */
    public interface OnDialogClickListener {
        /**
         * 左边按钮点击接口
         */
        void onLeftClick();

        /**
         * 右边按钮点击接口
         */
        void onRightClick();
    }
}
