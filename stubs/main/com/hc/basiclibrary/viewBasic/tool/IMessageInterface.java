/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: how the
 * communication screen talks to its pages, with numeric codes.
 */
package com.hc.basiclibrary.viewBasic.tool;

import android.os.Handler;

public interface IMessageInterface {
    void setHandler(Handler handler);

    void readData(int status, Object data, byte[] bytes);

    void updateState(int state);

    void dis_tes_result(int status, byte[] data);
}
