/*
 * Runs a test screen for a connected instrument. It reads the operator's settings from spinners
 * and text fields, packs them into the shared CommunicationActivity.test_dig byte array, and sets
 * static fields there to ask for a test run or a save. Incoming device data reaches readData,
 * which turns the parsed text into a single list item and shows or hides panels and buttons based
 * on static state in CommunicationActivity. Test outcomes come back through dis_tes_result, and a
 * successful read is decoded by dis_test_result_out from fixed offsets in a reply buffer into two
 * result text boxes. initAll() must run before any data arrives, because it creates the adapter
 * that readData refreshes.
 */
package com.hc.NC3035.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hc.NC3035.R;
import com.hc.NC3035.activity.CommunicationActivity;
import com.hc.NC3035.dataProcess.DataAnalysis;
import com.hc.NC3035.dataProcess.ToastUtil;
import com.hc.NC3035.recyclerData.FragmentMessAdapter;
import com.hc.NC3035.recyclerData.itemHolder.FragmentMessageItem;
import com.hc.NC3035.storage.Storage;
import com.hc.basiclibrary.titleBasic.DefaultNavigationBar;
import com.hc.basiclibrary.viewBasic.BasFragment;
import com.hc.bluetoothlibrary.DeviceModule;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FragmentTest extends BasFragment {
    /**
     * Set through setHandler; sendData posts through it and does nothing while it is still null.
     */
    private Handler mHandler;

    //列表数据
    private FragmentMessAdapter mAdapter;

    //显示的消息数据
    private List<FragmentMessageItem> mDataList = new ArrayList<>();
    //顶部栏标题
    private DefaultNavigationBar mTitle;
    /**
     * Device whose name heads the message text; readData sets it on the first data event and
     * replaces it whenever new parsed text is shown.
     */
    private DeviceModule module;
    private Storage mStorage;
    public Spinner lmf_TestModel;    //测试调压器类型
    public Spinner lmf_ConnectHigh; //高低压接法
    public Spinner lmf_ConnectLow;
    public Spinner lmf_Clock;
    public EditText editText_HighVol;   //一次额定电压
    public EditText editText_LowVol;    //二次额定电压
    public EditText editText_Tap;        //额定分接位置
    public EditText editText_RateTap;   //额定分接总档数
    private Button TestBt;
    private Button SaveBt;
    /**
     * Last test type applied by set_testmodel. It starts at 1 to match the setSelection(1) in
     * initAll, so that first selection returns early without reloading the wiring adapters.
     */
    private byte test_model_lmf = 1;
    private LinearLayout linearLayoutR;
    private LinearLayout linearLayoutTestMode;
    public EditText editText_TesterNumber;  //试验人员号码
    /**
     * The first box takes the main results and any fault text, the second the secondary values;
     * dis_test_result_out sets their text size to 20 for the single layout and 16 for the
     * three-pair layout.
     */
    public EditText editTextResult1;
    public EditText editTextResult2;
    /**
     * Hidden and shown together with the wiring and clock spinners in set_testmodel.
     */
    public TextView TextView_wd;


    @Override
    public int setFragmentViewId() {
        return R.layout.fragment_test;
    }

    @Override
    public void initAll() {
        // The adapter is created here and nowhere else, and readData calls notifyDataSetChanged on
        // it, so this overload must run before any data event. The placeholder item stays until
        // the first parsed text replaces the list.
        initRecycler();
        mDataList.add(new FragmentMessageItem("Obtaining instrument data, please be patient...", null, false, module, true));
    }

    @Override
    public void initAll(View mCurrentView, Context context) {
        // Storage is created before the base initialization runs; the lookups below need
        // mCurrentView to already hold the fragment layout, or they return null.
        mStorage = new Storage(context);
        super.initAll(mCurrentView, context);

        TestBt = mCurrentView.findViewById(R.id.test);
        linearLayoutR = mCurrentView.findViewById(R.id.test_R);
        linearLayoutTestMode = mCurrentView.findViewById(R.id.Test_mode);
        SaveBt = mCurrentView.findViewById(R.id.save);
        editText_TesterNumber = mCurrentView.findViewById(R.id.EditText_TesterNumber);
        editText_HighVol = mCurrentView.findViewById(R.id.editText_HighVol);
        editText_LowVol = mCurrentView.findViewById(R.id.editText_LowVol);
        editText_Tap = mCurrentView.findViewById(R.id.editText_Tap);
        editText_RateTap = mCurrentView.findViewById(R.id.editText_RateTap);
        lmf_TestModel = mCurrentView.findViewById(R.id.Spinner_TestModel);
        lmf_ConnectHigh = mCurrentView.findViewById(R.id.Spinner_ConnectHigh);
        lmf_ConnectLow = mCurrentView.findViewById(R.id.Spinner_ConnectLow);
        lmf_Clock = mCurrentView.findViewById(R.id.Spinner_Clock);
        editTextResult1 = mCurrentView.findViewById(R.id.editTextResult1);
        editTextResult2 = mCurrentView.findViewById(R.id.editTextResult2);
        TextView_wd = mCurrentView.findViewById(R.id.TextView_wd);

        lmf_TestModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // set_testmodel ignores a repeat of the current type itself, so this listener can
                // call it on every selection event.
                set_testmodel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Position 1 equals the initial test_model_lmf, so set_testmodel returns early here and
        // the wiring spinners keep their current adapters.
        lmf_TestModel.setSelection(1);

        TestBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // i is the running write position in test_dig. The frame ends up as: 0 test type,
                    // 1 to 6 tester digits, 7 to 12 high voltage, 13 to 18 low voltage, 19 to 21 tap,
                    // 22 and 23 tap count, and 24 to 26 wiring and clock.
                    byte i = 0;
                    String dart = editText_Tap.getText().toString();
                    // A value above 9.99 is written back into the field as "9.99", and the tap is
                    // parsed again from the field further down, so the clamped value is the one sent.
                    // Empty or non-numeric text in any field makes a parse throw
                    // NumberFormatException; the catch below shows a toast, and no test is started.
                    if (Float.parseFloat(dart) > 9.99) {
                        editText_Tap.setText("9.99");
                    }
                    CommunicationActivity.test_dig[i] = (byte) lmf_TestModel.getSelectedItemPosition();
                    i++;
                    // The number is split into six one-digit bytes, most significant first, so 123456
                    // gives 1,2,3,4,5,6. A number above 999999 leaves a value above 9 in the first
                    // byte; for example, 1234567 gives 12.
                    int intValue = Integer.parseInt(editText_TesterNumber.getText().toString());
                    CommunicationActivity.test_dig[i] = (byte) (intValue / 100000);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) (intValue % 100000 / 10000);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) (intValue % 10000 / 1000);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) (intValue % 1000 / 100);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) (intValue % 100 / 10);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) (intValue % 10);
                    i++;
                    double floatValue;
                    floatValue = Float.parseFloat(editText_HighVol.getText().toString());
                    // zhuanhuan_send overwrites darb on every call, so each value must be copied out
                    // of darb before the next call.
                    zhuanhuan_send(floatValue);
                    for (byte bb = 0; bb < 6; bb++) {
                        CommunicationActivity.test_dig[i] = darb[bb];
                        i++;
                    }
                    floatValue = Float.parseFloat(editText_LowVol.getText().toString());
                    zhuanhuan_send(floatValue);
                    for (byte bb = 0; bb < 6; bb++) {
                        CommunicationActivity.test_dig[i] = darb[bb];
                        i++;
                    }
                    // Sent as three digits of the value times 100, rounded, with the point fixed after
                    // the first digit: 5.25 becomes 525 and is sent as 5,2,5, and 9.99 is sent as 9,9,9.
                    floatValue = Float.parseFloat(editText_Tap.getText().toString());
                    floatValue = floatValue * 100;
                    intValue = (int) Math.round(floatValue);
                    CommunicationActivity.test_dig[i] = (byte) (intValue / 100);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) (intValue % 100 / 10);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) (intValue % 10);
                    i++;
                    // The tap count is sent as two digits, so 17 gives 1,7.
                    intValue = Integer.parseInt(editText_RateTap.getText().toString());
                    CommunicationActivity.test_dig[i] = (byte) (intValue / 10);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) (intValue % 10);
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) lmf_ConnectHigh.getSelectedItemPosition();
                    i++;
                    CommunicationActivity.test_dig[i] = (byte) lmf_ConnectLow.getSelectedItemPosition();
                    i++;
                    // i is not advanced after the clock byte and stays at 26, so the adjustments below
                    // index from it: i-2 is the high-side wiring byte and i-1 the low-side byte.
                    CommunicationActivity.test_dig[i] = (byte) lmf_Clock.getSelectedItemPosition();
                    // For test type 2 the clock byte is forced to 12 whatever the spinner shows. For
                    // type 3 the high-side byte is forced to 4, and a low-side position above 2 is
                    // reset to 0.
                    if (CommunicationActivity.test_dig[0] == 2) {
                        CommunicationActivity.test_dig[i] = 12;
                    }
                    if (CommunicationActivity.test_dig[0] == 3) {
                        CommunicationActivity.test_dig[i-2] = 4;
                        if (CommunicationActivity.test_dig[i-1]>2){
                            CommunicationActivity.test_dig[i-1] = 0;
                        }
                    }
                    // These two static fields are written last, after test_dig is complete; the
                    // listener itself sends nothing.
                    CommunicationActivity.test_send_ti = 10;
                    CommunicationActivity.test_send_blg = 1;
                } catch (NumberFormatException e) {
                    ToastUtil.showToast(getContext(), "Please enter a number in each field.", Toast.LENGTH_SHORT);
                }
            }
        });

        SaveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button only sets these two static fields and writes nothing itself.
                CommunicationActivity.test_result_save_ti = 10;
                CommunicationActivity.test_result_save_blg = 1;

            }
        });
    }


    @Override
    public void setHandler(Handler handler) {
        mHandler = handler;

    }

    @Override
    public void readData(int status, Object o, byte[] bytes) {
        // Status 9 hands over the navigation bar and status 6 delivers device data; every other
        // status is ignored.
        switch (status) {
            case CommunicationActivity.FRAGMENT_STATE_SEND_SEND_TITLE: {
                mTitle = (DefaultNavigationBar) o;
            }
            break;

            //读取数据
            case CommunicationActivity.FRAGMENT_STATE_DATA: {
                // The module is kept from the first event even when bytes is null, in which case
                // the method returns right after.
                if (module == null) {
                    module = (DeviceModule) o;
                }
                if (bytes == null) return;
                // dataProcess turns the raw bytes into display text. A null result leaves the list
                // unchanged, but the adapter is still refreshed below.
                DataAnalysis analysis = new DataAnalysis();
                String SText = analysis.dataProcess(bytes);

                // Once Handnum1 reaches 3, KeyFlag is cleared on every data event.
                if (CommunicationActivity.Handnum1 >= 3) {
                    if (CommunicationActivity.KeyFlag)
                        CommunicationActivity.KeyFlag = false;
                }

                // While either the read or the set status is marked, incoming data changes neither
                // the list nor the panels.
                if (!CommunicationActivity.mReadStatus && !CommunicationActivity.mSetStatus) {
                    if (SText != null) {
                        // The list always ends up with exactly one item: it is cleared, then
                        // refilled with the device name line followed by the parsed text.
                        mDataList.clear();
                        module = (DeviceModule) o;
                        String Text = "仪器名称：" + module.getName() + "\r\n";
                        Text += SText;
                        mDataList.add(new FragmentMessageItem(Text, null, false, module, true));

                        // A pending Test flag puts the screen into its running state once. The
                        // result, mode and save panels are hidden, the test button is relabelled
                        // to stop, and the flag is cleared so later events take the else branch.
                        if (CommunicationActivity.Test) {
                            linearLayoutR.setVisibility(View.GONE);
                            linearLayoutTestMode.setVisibility(View.GONE);
                            SaveBt.setVisibility(View.GONE);
                            TestBt.setVisibility(View.VISIBLE);
                            TestBt.setText("停止测试");
                            CommunicationActivity.Test = false;
                        } else {
                            // Outside a test, TestMode 3 shows the result panel with both buttons.
                            // Any other mode hides the result panel and the test button, leaving
                            // only the save button.
                            if (CommunicationActivity.TestMode == 3) {
                                linearLayoutR.setVisibility(View.VISIBLE);
                                TestBt.setVisibility(View.VISIBLE);
                                SaveBt.setVisibility(View.VISIBLE);
                            } else {
                                linearLayoutR.setVisibility(View.GONE);
                                TestBt.setVisibility(View.GONE);
                                SaveBt.setVisibility(View.VISIBLE);
                            }
                            linearLayoutTestMode.setVisibility(View.VISIBLE);
                            TestBt.setText("开始测试");
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            break;
        }
    }

    public void sendData(FragmentMessageItem item) {
        // With no handler set, the item is dropped silently.
        if (mHandler == null) return;
        // obtainMessage takes a Message from the shared pool with its target already set to this
        // handler.
        Message message = mHandler.obtainMessage();
        message.what = CommunicationActivity.DATA_TO_MODULE;
        message.obj = item;
        mHandler.sendMessage(message);
    }

    private void initRecycler() {
        mAdapter = new FragmentMessAdapter(getContext(), mDataList, R.layout.item_message_fragment);
    }

    /**
     * Output buffer for zhuanhuan_send. Only the first six bytes are copied into the frame,
     * although the shift loop also writes darb[6].
     */
    private final byte[] darb = new byte[32];

    // Encodes a value as 6 digits in darb, with 0x0a marking the decimal point
    private void zhuanhuan_send(double db_aa) {
        int ch;
        byte bb;
        // Each range scales the value and rounds it so ch holds six digits, and bb is how many places
        // the point marker will move left from the end. For example, 10.5 falls in the 10-to-100
        // range, giving ch=105000 and bb=4, and 6.6 gives ch=660000 and bb=5. From 100000 up, ch is
        // the plain integer part and bb is 0.
        if (db_aa >= 100000) {
            ch = (int) db_aa;
            bb = 0;
        } else if (db_aa >= 10000) {
            ch = (int) Math.round(db_aa * 10);
            bb = 1;
        } else if (db_aa >= 1000) {
            ch = (int) Math.round(db_aa * 100);
            bb = 2;
        } else if (db_aa >= 100) {
            ch = (int) Math.round(db_aa * 1000);
            bb = 3;
        } else if (db_aa >= 10) {
            ch = (int) Math.round(db_aa * 10000);
            bb = 4;
        } else if (db_aa >= 0) {
            ch = (int) Math.round(db_aa * 100000);
            bb = 5;
        } else if (db_aa >= 0.1) {
            ch = (int) (db_aa * 1000000);
            bb = 6;
        } else if (db_aa >= 0.01) {
            ch = (int) (db_aa * 10000000);
            bb = 7;
        } else if (db_aa >= 0.001) {
            ch = (int) (db_aa * 100000000);
            bb = 8;
        } else if (db_aa >= 0.0001) {
            ch = (int) (db_aa * 1000000000);
            bb = 9;
        } else {
            darb[0] = 0;
            darb[1] = 0;
            darb[2] = 0;
            darb[3] = 0;
            darb[4] = 0;
            darb[5] = 0;
            return;
        }
        // ch is split into six decimal digits, most significant first, so 105000 gives
        // 1,0,5,0,0,0.
        byte aa = 0;
        darb[aa] = (byte) (ch / 100000);
        aa++;
        darb[aa] = (byte) (ch % 100000 / 10000);
        aa++;
        darb[aa] = (byte) (ch % 10000 / 1000);
        aa++;
        darb[aa] = (byte) (ch % 1000 / 100);
        aa++;
        darb[aa] = (byte) (ch % 100 / 10);
        aa++;
        darb[aa] = (byte) (ch % 10);
        switch (bb) {
            // From 100000 up the six digits are sent as they are, with no marker.
            case 0:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // The marker starts at index 5 and moves one place left on each pass, while each
                // digit it passes shifts one place right. For 10.5 with bb=4 the array becomes
                // 1,0,0x0a,5,0,0, and the last 0 goes into the unsent darb[6]. For 220 with bb=3
                // it becomes 2,2,0,0x0a,0,0.
                aa = 5;
                while (bb > 0) {
                    darb[aa + 1] = darb[aa];
                    darb[aa] = 0x0a;
                    bb--;
                    aa--;
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                bb = 5;
                while (bb > 0) {
                    darb[bb + 1] = darb[bb];
                    bb--;
                }
                darb[1] = 0x0a;
                bb -= 5;
                while (bb > 0) {
                    darb[5] = darb[4];
                    darb[4] = darb[3];
                    darb[3] = darb[2];
                    darb[2] = darb[0];
                    darb[0] = 0;
                    bb--;
                }
                break;
            }
        }
    }

    public void set_testmodel() {
        Activity context;
        // Reselecting the current type returns at once, so the wiring and clock adapters are only
        // replaced when the type really changes.
        if (test_model_lmf == lmf_TestModel.getSelectedItemPosition()) return;
        // Type 0 hides the wiring and clock controls and loads no adapter.
        if (lmf_TestModel.getSelectedItemPosition() == 0) {
            TextView_wd.setVisibility(View.GONE);
            lmf_ConnectHigh.setVisibility(View.GONE);
            lmf_ConnectLow.setVisibility(View.GONE);
            lmf_Clock.setVisibility(View.GONE);
            test_model_lmf = 0;
            return;
        } else {
            // Coming back from type 0, the controls are re-enabled and shown before the new
            // adapters are loaded.
            if (test_model_lmf == 0) {
                lmf_ConnectHigh.setEnabled(true);
                lmf_ConnectLow.setEnabled(true);
                lmf_Clock.setEnabled(true);
                TextView_wd.setVisibility(View.VISIBLE);
                lmf_ConnectHigh.setVisibility(View.VISIBLE);
                lmf_ConnectLow.setVisibility(View.VISIBLE);
                lmf_Clock.setVisibility(View.VISIBLE);
            }
        }
        ArrayAdapter<CharSequence> adapter;
        // Each type loads its own arrays for high-side wiring, low-side wiring and clock. The last
        // branch, reached for any position other than 0, 1 or 2, pairs the third high-side array
        // with the first low-side and clock arrays.
        if (1 == lmf_TestModel.getSelectedItemPosition()) {
            test_model_lmf = 1;
            context = getActivity();
            adapter = ArrayAdapter.createFromResource(context, R.array.select_high_connect1, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_ConnectHigh.setAdapter(adapter);
            adapter = ArrayAdapter.createFromResource(context, R.array.select_low_connect1, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_ConnectLow.setAdapter(adapter);
            adapter = ArrayAdapter.createFromResource(context, R.array.select_clock1, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_Clock.setAdapter(adapter);
        } else if (2 == lmf_TestModel.getSelectedItemPosition()) {
            test_model_lmf = 2;
            context = getActivity();
            adapter = ArrayAdapter.createFromResource(context, R.array.select_high_connect2, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_ConnectHigh.setAdapter(adapter);
            adapter = ArrayAdapter.createFromResource(context, R.array.select_low_connect2, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_ConnectLow.setAdapter(adapter);
            adapter = ArrayAdapter.createFromResource(context, R.array.select_clock2, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_Clock.setAdapter(adapter);
        } else {
            test_model_lmf = 3;
            context = getActivity();
            adapter = ArrayAdapter.createFromResource(context, R.array.select_high_connect3, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_ConnectHigh.setAdapter(adapter);
            adapter = ArrayAdapter.createFromResource(context, R.array.select_low_connect1, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_ConnectLow.setAdapter(adapter);
            adapter = ArrayAdapter.createFromResource(context, R.array.select_clock1, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lmf_Clock.setAdapter(adapter);
        }
    }


    /**
     * Reads a byte as unsigned, so -1 (0xFF) becomes 255.
     */
    public int get_byte(byte num) {
        int re = num;
        if (re < 0) re += 256;
        return re;
    }

    /**
     * Combines two bytes, low byte first, into an unsigned 16-bit value; 0x2C followed by 0x01
     * gives 1*256+44 = 300.
     */
    public int get_short(byte num_l, byte num_h) {
        int re1 = num_l;
        if (re1 < 0) re1 += 256;
        int re2 = num_h;
        if (re2 < 0) re2 += 256;
        return re2 * 256 + re1;
    }

    /**
     * Fewer than four bytes return 0. ByteBuffer reads big-endian by default, so callers must put
     * the most significant byte first.
     */
    public static float bytesToFloat(byte[] bytes) {
        if (bytes.length < 4) {  // 字节数组长度不足4字节
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(bytes);
        ((Buffer) buffer).flip();
        return buffer.getFloat();
    }

    /**
     * Chooses the number of decimals so the text stays near six digits. Each threshold is the
     * point where the finer precision would round up to an extra digit: 9.99996 with four decimals
     * would print 10.0000, so it gets three and prints 10.000. Values at or above 100000 print as
     * 999999, and negative values keep the default "0.0000".
     */
    public static String floatToString6(float num) {
        String st = "0.0000";
        if (num >= 100000) num = 999999;
        if (num >= 9999.95) {
            st = String.format("%.0f", num);
        } else if (num >= 999.995) {
            st = String.format("%.1f", num);
        } else if (num >= 99.9995) {
            st = String.format("%.2f", num);
        } else if (num >= 9.99995) {
            st = String.format("%.3f", num);
        } else if (num >= 0) {
            st = String.format("%.4f", num);
        }
        return st;
    }

    /**
     * Works the same way with about three significant digits for signed values, clamped to ±999.
     * For example, 45.67 prints "45.7", -0.123 prints "-0.12" and -123.4 prints "-123".
     */
    public static String floatToString3(float num) {
        String st;
        if (num >= 1000) num = 999;
        if (num <= -1000) num = -999;
        if (num >= 99.95) {
            st = String.format("%.0f", num);
        } else if (num >= 9.995) {
            st = String.format("%.1f", num);
        } else if (num >= -9.995) {
            st = String.format("%.2f", num);
        } else if (num >= -99.95) {
            st = String.format("%.1f", num);
        } else {
            st = String.format("%.0f", num);
        }
        return st;
    }

    /**
     * The reply payload starts at offset 6 of buf, and every field below is read at 6 plus a fixed
     * offset. Four-byte floats are stored low byte first, so they are reversed into gg before
     * bytesToFloat. A zero at offset 4 selects the single-result layout; any other value selects
     * the three-pair layout.
     */
    public void dis_test_result_out(byte[] buf) {
        String bh = "Sample：";
        String jx = "Polarity：";
        String jc = "Angle：";
        String fjwz = "Tap：";
        String bbwc = "Error：";
        String scbb = "Ratio：";
        int aa;
        float bb;
        byte[] gg = new byte[4];
        String devout1;
        String devout2;
        if (buf[6 + 4] == 0) {
            editTextResult1.setTextSize(20f);
            editTextResult2.setTextSize(20f);
            // The four bytes at offsets 0 to 3 form a 32-bit sample number, folded in from the
            // highest byte down and padded to six digits; bytes 1,0,0,0 give 000001.
            aa = get_byte(buf[6 + 3]);
            aa = get_byte(buf[6 + 2]) + aa * 256;
            aa = get_byte(buf[6 + 1]) + aa * 256;
            aa = get_byte(buf[6 + 0]) + aa * 256;
            String bh1 = String.format("%06d", aa);
            gg[3] = buf[6 + 16];
            gg[2] = buf[6 + 17];
            gg[1] = buf[6 + 18];
            gg[0] = buf[6 + 19];
            bb = bytesToFloat(gg);
            String scbb1 = floatToString6(bb);
            gg[3] = buf[6 + 24];
            gg[2] = buf[6 + 25];
            gg[1] = buf[6 + 26];
            gg[0] = buf[6 + 27];
            bb = bytesToFloat(gg);
            String bbwc1 = floatToString3(bb) + "%";
            String jx1 = "+";
            // Polarity shows "-" only when offset 12 is zero; any other value shows "+".
            if (buf[6 + 12] == 0) jx1 = "-";
            // The angle is an unsigned 16-bit value at offsets 20 and 21, low byte first.
            aa = get_short(buf[6 + 20], buf[6 + 21]);
            String jc1 = String.format("%d", aa) + "°";
            aa = get_byte(buf[6 + 28]);
            String fjwz1 = String.format("%d", aa);

            String disout = bh + bh1 + "\r\n" + scbb + scbb1 + "\r\n" + bbwc + bbwc1;
            // A non-zero fault code at offset 11 is appended as a signed decimal, and the hint
            // about reversed sides follows when bit 0x08 is set; code 12, for example, has that
            // bit set.
            if (buf[6 + 11] != 0) {
                disout = disout + "\r\nTest fault " + buf[6 + 11];
                if ((buf[6 + 11] & 0x08) != 0) {
                    disout = disout + ". Check whether the high and low pressure are reversed.";
                }
            }
            editTextResult1.setText(disout);
            devout2 = jx + jx1 + "\r\n" + jc + jc1 + "\r\n" + fjwz + fjwz1;
            editTextResult2.setText(devout2);
        } else {
            editTextResult1.setTextSize(16f);
            editTextResult2.setTextSize(16f);
            // Three ratios sit at offsets 12, 16 and 20, and their errors at 24, 28 and 32, each a
            // four-byte float.
            gg[3] = buf[6 + 12];
            gg[2] = buf[6 + 13];
            gg[1] = buf[6 + 14];
            gg[0] = buf[6 + 15];
            bb = bytesToFloat(gg);
            String abbb = floatToString6(bb);
            gg[3] = buf[6 + 16];
            gg[2] = buf[6 + 17];
            gg[1] = buf[6 + 18];
            gg[0] = buf[6 + 19];
            bb = bytesToFloat(gg);
            String bcbb = floatToString6(bb);
            gg[3] = buf[6 + 20];
            gg[2] = buf[6 + 21];
            gg[1] = buf[6 + 22];
            gg[0] = buf[6 + 23];
            bb = bytesToFloat(gg);
            String cabb = floatToString6(bb);
            gg[3] = buf[6 + 24];
            gg[2] = buf[6 + 25];
            gg[1] = buf[6 + 26];
            gg[0] = buf[6 + 27];
            bb = bytesToFloat(gg);
            String abwc = floatToString3(bb) + "%";
            gg[3] = buf[6 + 28];
            gg[2] = buf[6 + 29];
            gg[1] = buf[6 + 30];
            gg[0] = buf[6 + 31];
            bb = bytesToFloat(gg);
            String bcwc = floatToString3(bb) + "%";
            gg[3] = buf[6 + 32];
            gg[2] = buf[6 + 33];
            gg[1] = buf[6 + 34];
            gg[0] = buf[6 + 35];
            bb = bytesToFloat(gg);
            String cawc = floatToString3(bb) + "%";
            String ljzb = "ZNyn12";
            String ljzb1;
            // Offsets 36 and 37 hold the high and low winding codes and offset 38 the clock
            // number; codes 1 and 2 with clock 11 read "Y-yn-11". If either code is above its
            // range, only the clock number is shown.
            if ((buf[6 + 36] <= 3) && (buf[6 + 37] <= 2)) {
                switch (buf[6 + 36]) {
                    case 0: {
                        ljzb = "D-";
                        break;
                    }
                    case 1: {
                        ljzb = "Y-";
                        break;
                    }
                    case 2: {
                        ljzb = "YN-";
                        break;
                    }
                    case 3: {
                        ljzb = "ZN-";
                        break;
                    }
                }
                switch (buf[6 + 37]) {
                    case 0: {
                        ljzb += "d-";
                        break;
                    }
                    case 1: {
                        ljzb += "y-";
                        break;
                    }
                    case 2: {
                        ljzb += "yn-";
                        break;
                    }
                }
                ljzb1 = ljzb + String.format("%d", buf[6 + 38]);
            } else {
                aa = buf[6 + 38];
                ljzb1 = String.format("%d", aa);
            }

            String fjw = String.format("%d", buf[6 + 39]);

            devout1 = "AB/ab: " + abbb + "\r\n" + "BC/bc: " + bcbb + "\r\n" + "CA/ca: " + cabb;
            devout1 += "\r\n" + "Group: " + ljzb1;
            if (buf[6 + 11] != 0) {
                devout1 = devout1 + "\r\nTest fault " + buf[6 + 11];
                if ((buf[6 + 11] & 0x08) != 0) {
                    devout1 = devout1 + ". Check whether the high and low pressure are reversed.";
                }
            }
            editTextResult1.setText(devout1);
            devout2 = "Error: " + abwc + "\r\n" + "Error: " + bcwc + "\r\n" + "Error: " + cawc + "\r\n" + "Tap：" + fjw;
            editTextResult2.setText(devout2);
        }
    }

    @Override
    public void dis_tes_result(int jg, byte[] buf) {
        // Codes 0, 1, 3 and 4 show fixed messages and clear the second box. Only code 2 decodes
        // buf, so buf is not read for the other codes, and an unknown code leaves both boxes
        // unchanged.
        switch (jg) {
            case 0:  //testing
            {
                editTextResult1.setText("Testing, please wait...");
                editTextResult2.setText("");
                break;
            }
            case 1: //test result read fail
            {
                editTextResult1.setText("The test is complete, but failed to read the test result. Please try again or return to the previous interface to reconnect.");
                editTextResult2.setText("");
                break;
            }
            case 2: //test result read ok
            {
                dis_test_result_out(buf);
                break;
            }
            case 3: //communication failure
            {
                editTextResult1.setText("The communication fails. Please try again or return to the previous page to reconnect.");
                editTextResult2.setText("");
                break;
            }
            case 4: //test result read fail
            {
                editTextResult1.setText("The test is complete, but failed to read the test result. Please try again.");
                editTextResult2.setText("");
            }
        }
    }


    /**
     * A shorter form that handles only codes 0 and 1; any other code changes nothing.
     */
    public void dis_tes_result(int jg) {
        if (jg == 0) {
            editTextResult1.setText("Testing, please wait...");
            editTextResult2.setText("");
        }
        if (jg == 1) {
            editTextResult1.setText("Failed to read the test results. Please try again.");
            editTextResult2.setText("");
        }
    }
}
