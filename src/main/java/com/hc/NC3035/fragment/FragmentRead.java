/*
 * Shows readings from a connected device in a list and drives a paged read of stored data groups.
 * ButtonSend picks a group and sends the read command for packet 1 through the handler. readData
 * then takes each reply, appends it to the list and requests the next packet until the group's
 * stored count is reached. A second path, reached through dis_tes_result, turns raw record bytes
 * into labelled text with analysis_record and the float formatters. The read-progress flags and
 * counts are CommunicationActivity statics, and the button and receive paths both change them.
 */
package com.hc.NC3035.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hc.NC3035.R;
import com.hc.NC3035.activity.CommunicationActivity;
import com.hc.NC3035.dataProcess.DataAnalysis;
import com.hc.NC3035.dataProcess.ToastUtil;
import com.hc.NC3035.recyclerData.FragmentMessAdapter;
import com.hc.NC3035.recyclerData.itemHolder.FragmentMessageItem;
import com.hc.basiclibrary.ioc.ViewById;
import com.hc.basiclibrary.ioc.ViewByIds;
import com.hc.basiclibrary.titleBasic.DefaultNavigationBar;
import com.hc.basiclibrary.viewBasic.BasFragment;
import com.hc.basiclibrary.viewBasic.manage.BasFragmentManage;
import com.hc.bluetoothlibrary.DeviceModule;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FragmentRead extends BasFragment {
    private DefaultNavigationBar mTitle;
    private FragmentMessAdapter mAdapter;
    private Handler mHandler;
    /**
     * The adapter is built on this list, so it is only cleared or appended in place, and every
     * change is followed by notifyDataSetChanged.
     */
    private List<FragmentMessageItem> mDataList = new ArrayList<>();
    private BasFragmentManage mFragmentManager;
    /**
     * Set by updateState; incoming bytes are only processed while it is true.
     */
    private boolean mShown=false;
    private DeviceModule module;
    byte[] readBuffer=new byte[4];

    @ViewById(R.id.read_fragment)
    private FrameLayout mFragment;

    @ViewById(R.id.read_fragment_recycler)
    @ViewByIds(name = "mReadBtA",value = {R.id.read_buttona,R.id.textA})
    private RecyclerView mRecyclerView;
    private TextView mTextA,mTextB,mTextC,mTextD,mTextE,mTextF,mTextG,mTextH,mTextI,mTextJ;
    DataAnalysis dataAnalysis = new DataAnalysis();

    private TextView viewtxt_jk;
    private Button read_record_btn;

    /**
     * Used as the "NO." header in analysis_record; dis_tes_result overwrites it before each record
     * is parsed.
     */
    private int record_number=10000;


    @Override
    public int setFragmentViewId() {
        return R.layout.fragment_read;
    }

    @Override
    public void initAll() {

    }

    @Override
    public void initAll(View view, Context context) {
        initAll();
        initRecycler();
        // The height is read 500 ms later, after the layout has had time to measure the frame.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setViewHeight();
            }
        }, 500);

        mTextA = view.findViewById(R.id.textA);
        mTextA.setText(""+ CommunicationActivity.SaveNum[0]);

        viewtxt_jk = view.findViewById(R.id.viewtxt_jk);

        read_record_btn = view.findViewById(R.id.read_buttona);

        read_record_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the record-read flags and counters, then clears the list through status
                // 0, which does not read the 4-byte buffer.
                CommunicationActivity.test_record_read_blg=1;
                CommunicationActivity.test_record_read_ti=10;
                CommunicationActivity.test_record_read_num=0;
                dis_tes_result(0,readBuffer);
            }
        });


        // This overwrites the count set from SaveNum[0] above, so the label starts as "0 records".
        mTextA.setText("0 records");

    }

    @Override
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Status 1 clears the flag and status 2 sets it; any other status leaves it unchanged.
     */
    @Override
    public void updateState(int status) {
        if (status == CommunicationActivity.FRAGMENT_CUSTOM_HIDE)
            mShown = false;
        else if (status == CommunicationActivity.FRAGMENT_UNHIDDEN)
            mShown = true;
    }

    @Override
    public void readData(int status, Object data, byte[] data1) {
        // Only the first status-6 call stores the device, and it is kept for every later list item
        // and command.
        if (module == null && status == CommunicationActivity.FRAGMENT_STATE_DATA) //仅在第一次接收到6时启用，用于取device对象
            module = (DeviceModule) data;
        if (data1 != null && status == CommunicationActivity.FRAGMENT_STATE_DATA && mShown == true) {   //返回的是接受的原始字节
            DataAnalysis analysis = new DataAnalysis();
            String string = analysis.dataProcess(data1);//字节处理成字符串 如果不需要原始字符串的话，到这里直接能用
            // A status reply refreshes the group count shown instead of being added to the list.
            if (string == "存储组数更新成功！") {
                mTextA.setText("" + CommunicationActivity.SaveNum[0]);
                ToastUtil.missToast(getContext());
                ToastUtil.showToast(getContext(), "Number of storage groups updated successfully!", Toast.LENGTH_SHORT);
            }
            //如果要对数据处理，使用以下方法。
            else if (CommunicationActivity.mReadDataStatus == true && string != null) {
                // mReadIndex is 1 for the first packet, so a new group read starts from an empty
                // list.
                if (CommunicationActivity.mReadIndex < 2) {   //读取数据第一包时，清空list中的数据，显示新数据
                    mDataList.clear();
                }
                mDataList.add(new FragmentMessageItem(string, null, false, module, true));
                ToastUtil.missToast(getContext());
                ToastUtil.showToast(getContext(), "Acquired #"+CommunicationActivity.mReadIndex+"bar data!", Toast.LENGTH_SHORT);
                // Walks packets 1 through SaveNum[mReadNumIndex]. For example, with a count of 3:
                // packet 1 moves the index to 2 and requests it, packet 2 moves it to 3, and
                // packet 3 fails the test and ends the read.
                if (CommunicationActivity.mReadIndex < CommunicationActivity.SaveNum[CommunicationActivity.mReadNumIndex]) { //发送下一包
                    CommunicationActivity.mReadIndex++;
                    if (CommunicationActivity.mGetReadDataStatus == true) {
                        // The next request is only sent while mGetReadDataStatus is still set, so
                        // clearing that flag stops the chain after the current packet.
                        sendData(new FragmentMessageItem(true, dataAnalysis.getReadCmd(CommunicationActivity.mReadNumIndex, CommunicationActivity.mReadIndex), null, true, module, true));
                    }
                } else {
                    // Clearing the flag lets ButtonSend start another read of the same group.
                    CommunicationActivity.mGetReadDataStatus = false;
                    ToastUtil.missToast(getContext());
                    ToastUtil.showToast(getContext(), "Data acquisition complete!", Toast.LENGTH_SHORT);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
        // Status 9 carries the title bar instead of device data.
        if (status == CommunicationActivity.FRAGMENT_STATE_SEND_SEND_TITLE)
            mTitle = (DefaultNavigationBar) data;

    }

    private void initRecycler() {
        mAdapter = new FragmentMessAdapter(getContext(), mDataList, R.layout.item_message_fragment);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
    }

    // 获取item所在Fragment布局
    private void setViewHeight() {
        // Posting runs after the pending layout pass, so getHeight returns the measured size
        // rather than 0.
        mFragment.post(new Runnable() {
            @Override
            public void run() {
                int height = mFragment.getHeight();   //Fragment固定高度
                ViewGroup.LayoutParams layoutParams = mFragment.getLayoutParams();
                // Pinning the frame to its measured height in pixels keeps it from resizing as
                // rows are added.
                layoutParams.height = height;
                log("height is " + height, "e");
                mFragment.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * The checks run in order: a count update in progress blocks any read; a repeat tap on the
     * group being read is refused; a group with stored data starts at packet 1; an empty group
     * only shows a toast.
     */
    public void ButtonSend(int Index) {
        if (CommunicationActivity.mReadDataStatus == false) {
            ToastUtil.missToast(getContext());
            ToastUtil.showToast(getContext(), "The number of storage groups is being updated, please get it later!", Toast.LENGTH_SHORT);
        } else if ((CommunicationActivity.mReadNumIndex == Index) && (CommunicationActivity.mGetReadDataStatus == true)) {
            ToastUtil.missToast(getContext());
            ToastUtil.showToast(getContext(), "The data has not been obtained yet! Please wait...", Toast.LENGTH_SHORT);
        } else if (CommunicationActivity.SaveNum[Index] > 0) {
            // The busy flag, group and packet index are set before sending so readData can
            // continue the sequence when the reply arrives.
            CommunicationActivity.mGetReadDataStatus = true;
            CommunicationActivity.mReadNumIndex = Index;
            CommunicationActivity.mReadIndex = 1;
            sendData(new FragmentMessageItem(true, dataAnalysis.getReadCmd(CommunicationActivity.mReadNumIndex, CommunicationActivity.mReadIndex), null, true, module, true));
        } else {
            ToastUtil.missToast(getContext());
            ToastUtil.showToast(getContext(), "No data available!", Toast.LENGTH_SHORT);
        }
    }

    public void sendData(FragmentMessageItem Item)  //发送数据
    {
        // Until setHandler is called, items are dropped without being sent.
        if (mHandler == null)
            return;
        Message message = mHandler.obtainMessage();
        // Message code 3 with the item as obj is what the handler receives as a send request.
        message.what = CommunicationActivity.DATA_TO_MODULE;
        message.obj = Item;
        mHandler.sendMessage(message);
    }

    /**
     * Reads bytes 6 and 7 as an unsigned 16-bit little-endian count; for example, byte 7 = 0x01
     * and byte 6 = (byte)0xF4 (-12, plus 256 = 244) give 1*256+244 = 500.
     */
    private int get_receive_record_number(byte[] record_byte_data) {
        int recnum = 0;
        int i = 0, g = 0;

        i = record_byte_data[7];
        if (i < 0) {
            i = i + 256;
        }
        g = record_byte_data[6];
        if (g < 0) {
            g = g + 256;
        }
        recnum = i * 256 + g;
        return recnum;
    }

    /**
     * The buffer is big-endian, so callers fill the array in reverse to decode little-endian
     * source bytes. An array shorter than 4 returns 0.0f.
     */
    private static float bytesToFloat(byte[] bs) {
        if (bs.length < 4) {
            return 0.0f;
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.put(bs);
            // flip moves the position back to 0; without it getFloat would read past the written
            // bytes and throw.
            buffer.flip(); //need flip
            return buffer.getFloat();
        }
    }

    /**
     * Picks the decimal places by size so the text stays near six significant digits, and the
     * thresholds sit half a step below each power of ten so rounding cannot add a digit. For
     * example, 123.456 falls into the %.2f case and gives "123.46", while 9.99996 takes %.3f and
     * gives "10.000". Values of 100000 or more become "999999", and negatives keep the initial
     * "0.0000".
     */
    private static String floatToString6(float bs) {
        String result = "0.0000";
        float temp;

        temp = bs;
        if (temp >= 100000) {
            temp = 999999;
        }

        if (temp >= 9999.95) {
            result = String.format("%.0f", temp);
        } else if (temp >= 999.995) {
            result = String.format("%.1f", temp);
        } else if (temp >= 99.9995) {
            result = String.format("%.2f", temp);
        } else if (temp >= 9.99995) {
            result = String.format("%.3f", temp);
        } else if (temp >= 0) {
            result = String.format("%.4f", temp);
        }
        return result;
    }

    /**
     * Clamps to ±999 and then narrows the decimals as the magnitude grows. For example, 5.678
     * gives "5.68", -12.345 gives "-12.3" and 1500 gives "999".
     */
    private static String floatToString3(float bs) {
        String result;
        float temp;

        temp = bs;
        if (temp >= 1000) {
            temp = 999;
        }

        if (temp <= -1000) {
            temp = -999;
        }

        if (temp >= 99.95) {
            result = String.format("%.0f", temp);
        } else if (temp >= 9.995) {
            result = String.format("%.1f", temp);
        } else if (temp >= -9.995) {
            result = String.format("%.2f", temp);
        } else if (temp >= -99.95) {
            result = String.format("%.1f", temp);
        } else {
            result = String.format("%.0f", temp);
        }
        return result;
    }
    /**
     * Decodes one record starting at offset 8: bytes 0–3 hold a little-endian sample number, 4 the
     * model, and 5–10 the date and time. The model byte picks which fields follow. Each float is
     * stored little-endian and reversed into ttt before bytesToFloat.
     */
    private String analysis_record(byte[] bbdf) {
        String text = "";
        String text2 = "";
        byte[] ttt = new byte[4];
        byte k;
        int num;
        float valuef;

        k = 8;   //记录数据起始偏移

        text = "NO." + record_number + "\r\n";
        // Each date and time byte is printed as a two-digit decimal, and the year is prefixed with
        // "20".
        text += "Time：20" + String.format("%02d", bbdf[k + 5]) + "-" + String.format("%02d", bbdf[k + 6]) + "-" + String.format("%02d", bbdf[k + 7]) + "  ";
        text += String.format("%02d", bbdf[k + 8]) + ":" + String.format("%02d", bbdf[k + 9]) + ":" + String.format("%02d", bbdf[k + 10]) + "\r\n";

        // Masking each byte with 0xff stops sign extension. For example, bytes 0x10,0x27,0,0 give
        // 0x2710 = 10000, printed as "010000".
        num = (bbdf[k + 3] & 0xff) << 24 | (bbdf[k + 2] & 0xff) << 16 | (bbdf[k + 1] & 0xff) << 8 | (bbdf[k + 0] & 0xff);     //sample
        text += "Sample：" + String.format("%06d", num) + "\r\n";

        text += "Model：";
        // Any model byte other than 0–3 is labelled "Three" and still uses the three-ratio layout
        // below.
        text2 = "Three";
        if (bbdf[k + 4] == 0) {
            text2 = "Single";
        } else if (bbdf[k + 4] == 1) {
            text2 = "Three";
        } else if (bbdf[k + 4] == 2) {
            text2 = "Blind";
        } else if (bbdf[k + 4] == 3) {
            text2 = "Z_type";
        }
        text += text2 + "\r\n";

        // Model 0 has one ratio and error, a 16-bit angle at offsets 20–21, a polarity byte at 12
        // and a tap byte at 28.
        if (bbdf[k + 4] == 0) {
            text += "Ratio：";
            ttt[3] = bbdf[k + 16];   //Ratio
            ttt[2] = bbdf[k + 17];
            ttt[1] = bbdf[k + 18];
            ttt[0] = bbdf[k + 19];
            valuef = bytesToFloat(ttt);
            text += floatToString6(valuef);
            text += "\r\n";

            text += "Error：";
            ttt[3] = bbdf[k + 24];   //E_Ratio
            ttt[2] = bbdf[k + 25];
            ttt[1] = bbdf[k + 26];
            ttt[0] = bbdf[k + 27];
            valuef = bytesToFloat(ttt);
            text += floatToString3(valuef);
            text += "%" + "\r\n";

            text += "Angle：";
            num = (bbdf[k + 21] & 0xff) << 8 | (bbdf[k + 20] & 0xff);//Angle
            text += String.format("%d", num) + "°" + "\r\n";

            text += "Polarity：";
            // Any nonzero polarity byte prints "+"; only 0 prints "-".
            if (bbdf[k + 12] != 0)
            {
                text += "+" + "\r\n";
            } else {
                text += "-" + "\r\n";
            }

            // Adding 256 to a negative value reads the tap byte as unsigned, so (byte)0xC8 prints
            // 200, not -56.
            num = bbdf[k + 28];//tap
            if (num < 0) {
                num += 256;
            }
            text += "Tap：" + String.format("%d", num);

            text += "\r\n";
            return text;

        } else {


            // Other models hold three ratios at offsets 12, 16 and 20 and their errors at 24, 28
            // and 32, followed by group bytes at 36–38 and a tap byte at 39.
            text += "AB/ab：";
            ttt[3] = bbdf[k + 12];   //AB/ab
            ttt[2] = bbdf[k + 13];
            ttt[1] = bbdf[k + 14];
            ttt[0] = bbdf[k + 15];
            valuef = bytesToFloat(ttt);
            text += floatToString6(valuef);
            text += "\r\n";

            text += "AB/ab Error：";
            ttt[3] = bbdf[k + 24];   //ab_e
            ttt[2] = bbdf[k + 25];
            ttt[1] = bbdf[k + 26];
            ttt[0] = bbdf[k + 27];
            valuef = bytesToFloat(ttt);
            text += floatToString3(valuef);
            text += "%" + "\r\n";

            text += "BC/bc：";
            ttt[3] = bbdf[k + 16];   //BC/bc
            ttt[2] = bbdf[k + 17];
            ttt[1] = bbdf[k + 18];
            ttt[0] = bbdf[k + 19];
            valuef = bytesToFloat(ttt);
            text += floatToString6(valuef);
            text += "\r\n";

            text += "BC/bc Error：";
            ttt[3] = bbdf[k + 28];   //bc_e
            ttt[2] = bbdf[k + 29];
            ttt[1] = bbdf[k + 30];
            ttt[0] = bbdf[k + 31];
            valuef = bytesToFloat(ttt);
            text += floatToString3(valuef);
            text += "%" + "\r\n";

            text += "CA/ca：";
            ttt[3] = bbdf[k + 20];   //CA/ca
            ttt[2] = bbdf[k + 21];
            ttt[1] = bbdf[k + 22];
            ttt[0] = bbdf[k + 23];
            valuef = bytesToFloat(ttt);
            text += floatToString6(valuef);
            text += "\r\n";

            text += "CA/ca Error：";
            ttt[3] = bbdf[k + 32];   //ca_e
            ttt[2] = bbdf[k + 33];
            ttt[1] = bbdf[k + 34];
            ttt[0] = bbdf[k + 35];
            valuef = bytesToFloat(ttt);
            text += floatToString3(valuef);
            text += "%" + "\r\n";

            text += "Group：";

            // A signed byte that is negative passes these checks but matches no case below, so no
            // prefix is added for it.
            if ((bbdf[k + 36] <= 3) && (bbdf[k + 37] <= 2)) {
                switch (bbdf[k + 36]) {
                    case 0:
                        text += "D-";
                        break;
                    case 1:
                        text += "Y-";
                        break;
                    case 2:
                        text += "YN-";
                        break;
                    case 3:
                        text += "ZN-";
                        break;
                }

                switch (bbdf[k + 37]) {
                    case 0:
                        text += "d-";
                        break;
                    case 1:
                        text += "y-";
                        break;
                    case 2:
                        text += "yn-";
                        break;
                }

                // The number is printed as a signed byte; for example, codes 1, 0 and 11 give
                // "Y-d-11".
                text += String.format("%d", (bbdf[k + 38]));


            } else {

                // When a code is out of range, only the group number is shown, with no letter
                // prefix.
                text += String.format("%d", (bbdf[k + 38]));

            }


            text += "\r\n";

            num = bbdf[k + 39];//tap
            if (num < 0) {
                num += 256;
            }


            text += "Tap：" + String.format("%d", num);
            text += "\r\n";
            text += "\r\n";
            return text;
        }
    }

    /**
     * Status 0 clears the list and labels, status 1 appends one decoded record, and status 2 sets
     * the final label.
     */
    @Override
    public void dis_tes_result(int test_status, byte[] bbdf) {  //test_status：0-开始读取，1-读取到一条记录，2-读取结束

        if (test_status == 0) {
            viewtxt_jk.setText("              No.");
            mTextA.setText("1 records.");

            mDataList.clear();
            mAdapter.notifyDataSetChanged();

        } else if (test_status == 1) {

            // record_number must be set before analysis_record runs, since the record header reads
            // it; a read count of 0 gives "NO.1".
            record_number = CommunicationActivity.test_record_read_num + 1;

            // The record is parsed and added first, so the count label below matches the rows
            // shown.
            mDataList.add(new FragmentMessageItem(analysis_record(bbdf), null, false, module, true));
            mAdapter.notifyDataSetChanged();

            mTextA.setText(String.format("%d", record_number) + " records.");

        } else if (test_status == 2) {

            viewtxt_jk.setText("     There are ");

            // If no records were read, the count falls back to "0 records"; otherwise the last
            // count set by status 1 stays.
            if (CommunicationActivity.test_record_read_num == 0) {
                mTextA.setText("0 records");
            }
        }
    }

    public void dis_tes_result(int test_status) {

    }


}
