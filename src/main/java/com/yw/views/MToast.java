package com.yw.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.deest.R;
import com.yw.utils.Application;

public class MToast {
    public static Toast makeText(int stringRes) {
        return Toast.makeText(Application.getInstance(), stringRes, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(String text) {
        return Toast.makeText(Application.getInstance(), text, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(int stringRes, int drawableRes) {
        Toast toast = makeText(stringRes);
        toast.setView(iconView(stringRes, drawableRes));
        return toast;
    }

    public static Toast makeTextAnim(int stringRes, int drawableRes, int animRes) {
        Toast toast = makeText(stringRes);
        View v = iconView(stringRes, drawableRes);
        ImageView iv = (ImageView) v.findViewById(R.id.iv_toast);
        iv.startAnimation(AnimationUtils.loadAnimation(Application.getInstance(), animRes));
        toast.setView(v);
        return toast;
    }

    private static View iconView(int stringRes, int drawableRes) {
        View v = LayoutInflater.from(Application.getInstance()).inflate(R.layout.mtoast, null);
        ((ImageView) v.findViewById(R.id.iv_toast)).setImageResource(drawableRes);
        ((TextView) v.findViewById(R.id.tv_toast)).setText(stringRes);
        return v;
    }
}
