/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: the base page. It
 * inflates setFragmentViewId(), injects the annotated views and calls initAll(View, Context);
 * the IMessageInterface calls do nothing unless a page overrides them.
 */
package com.hc.basiclibrary.viewBasic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.hc.basiclibrary.ioc.ViewInjector;
import com.hc.basiclibrary.viewBasic.tool.IMessageInterface;

public abstract class BasFragment extends Fragment implements IMessageInterface {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(setFragmentViewId(), container, false);
        ViewInjector.inject(this, view);
        initAll(view, getContext());
        return view;
    }

    public abstract int setFragmentViewId();

    public abstract void initAll();

    public void initAll(View view, Context context) {
        initAll();
    }

    public void log(String text, String level) {
        Log.println("e".equals(level) ? Log.ERROR : Log.DEBUG, getClass().getSimpleName(), text);
    }

    @Override
    public void setHandler(Handler handler) {
    }

    @Override
    public void readData(int status, Object data, byte[] bytes) {
    }

    @Override
    public void updateState(int state) {
    }

    @Override
    public void dis_tes_result(int status, byte[] data) {
    }
}
