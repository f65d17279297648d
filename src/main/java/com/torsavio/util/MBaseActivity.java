package com.torsavio.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

/**
 * Base activity: registers itself with MActivityManager, and after every setContentView fills the
 * fields marked with Iview, then calls findId() and setListener().
 */
public abstract class MBaseActivity extends Activity {

    /**
     * Marks a view field to be filled with findViewById(value) after setContentView.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Iview {
        int value();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MActivityManager.getInstant().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Removed here, not in finish(), so MActivityManager.finish() never changes the list
        // while it iterates.
        MActivityManager.getInstant().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentSet();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentSet();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onContentSet();
    }

    private void onContentSet() {
        injectViews();
        findId();
        setListener();
    }

    private void injectViews() {
        Class<?> cls = getClass();
        while (cls != null && cls != MBaseActivity.class) {
            for (Field f : cls.getDeclaredFields()) {
                Iview iview = f.getAnnotation(Iview.class);
                if (iview == null) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    f.set(this, findViewById(iview.value()));
                } catch (IllegalAccessException e) {
                    Log.e("MBaseActivity", "inject " + f.getName(), e);
                } catch (IllegalArgumentException e) {
                    // The view found is not of the field's type.
                    Log.e("MBaseActivity", "inject " + f.getName(), e);
                }
            }
            cls = cls.getSuperclass();
        }
    }

    public void findId() {
    }

    public abstract void setListener();

    /**
     * Finishes every tracked activity, this one included, except those of class clz.
     */
    public void finishNeither(Class<?> clz) {
        MActivityManager.getInstant().finishNeither(clz);
    }

}
