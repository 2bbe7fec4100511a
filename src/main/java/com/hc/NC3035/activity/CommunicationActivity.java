/*
 * Hosts a three-page ViewPager (test, read, set) for a Bluetooth-connected instrument and runs the
 * request and reply exchange with it. A Timer task fires every 500 ms. For whichever request flag
 * is pending, it resends that command through HoldBluetooth and counts down the flag's retry
 * counter; when nothing is pending, it sends a handshake. The OnReadDataListener validates each
 * incoming frame, clears the matching flag and passes results to the pages through
 * IMessageInterface codes. Tab labels, image buttons and page swipes all keep the underline and
 * the public static mode flags in step. Fragments send their own commands by posting
 * FragmentMessageItem messages to mFragmentHandler, and connection changes go through setState to
 * the title bar and the set page.
 */
package com.hc.NC3035.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.hc.NC3035.R;
import com.hc.NC3035.activity.single.HoldBluetooth;
import com.hc.NC3035.customView.UnderlineTextView;
import com.hc.NC3035.dataProcess.DataAnalysis;
import com.hc.NC3035.dataProcess.ToastUtil;
import com.hc.NC3035.fragment.FragmentRead;
import com.hc.NC3035.fragment.FragmentSet;
import com.hc.NC3035.fragment.FragmentTest;
import com.hc.NC3035.recyclerData.itemHolder.FragmentLogItem;
import com.hc.NC3035.recyclerData.itemHolder.FragmentMessageItem;
import com.hc.basiclibrary.ioc.OnClick;
import com.hc.basiclibrary.ioc.ViewById;
import com.hc.basiclibrary.ioc.ViewByIds;
import com.hc.basiclibrary.titleBasic.DefaultNavigationBar;
import com.hc.basiclibrary.viewBasic.BasActivity;
import com.hc.basiclibrary.viewBasic.manage.ViewPagerManage;
import com.hc.basiclibrary.viewBasic.tool.IMessageInterface;
import com.hc.bluetoothlibrary.DeviceModule;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The timer task and the Bluetooth read callback share the static flag and counter pairs below. A
 * non-zero _blg field means a request is outstanding, and its _ti partner counts the resends left
 * before the request is given up.
 */
public class CommunicationActivity extends BasActivity {

    /**
     * mMessage, mRead and mSet are the pages at positions 0, 1 and 2, in the order they are added
     * in initFragment. This class talks to them only through IMessageInterface calls with numeric
     * codes.
     */
    private IMessageInterface mMessage, mRead, mSet, mLog;
    /**
     * Built in initTitle and handed to each page in initFragment, so initTitle has to run before
     * initFragment.
     */
    private DefaultNavigationBar mTitle;
    /**
     * Obtained with HoldBluetooth.getInstance() in initAll; the timer, the handler and every
     * listener send and connect through it.
     */
    private HoldBluetooth mHoldBluetooth;
    /**
     * Holds every page: setCurrentItem uses 0 for test, 1 for read, 2 for set and 3 for log.
     */
    @ViewById(R.id.communication_fragment)
    private ViewPager mViewPager;
    /**
     * Each name is bound to the id at the same position in value, so the two arrays must be kept
     * in the same order.
     */
    @ViewByIds(name = {"mTestTV", "mLogTV", "mReadTV", "mSetTV","miTestTV","miReadTV","miSetTV"}, value = {R.id.test, R.id.log, R.id.read, R.id.set, R.id.imageTest, R.id.imageRead, R.id.imageSet})
    private UnderlineTextView mTestTV, mLogTV, mReadTV, mSetTV;
    /**
     * Filled in connectSucceed, and until then the timer task sends nothing. Only element 0 is
     * ever used as the target device.
     */
    private List<DeviceModule> modules;

    /**
     * These strings are shown as the title's right text and are also matched against that text in
     * initTitle and setState. Changing one also changes what a tap on the title does.
     */
    private final String CONNECTED = "CONNECTED";
    private final String CONNECTING = "CONNECTING";
    private final String DISCONNECT = "DISCONNECT";
    /**
     * Remembers the module from the first unexpected disconnect, so that only one delayed
     * reconnect is scheduled at a time. It is cleared when setState(CONNECTED) runs.
     */
    private DeviceModule mErrorDisconnect;

    // 命令状态变量
    public static final int FRAGMENT_THREE_HIDE = 0;
    /**
     * Codes passed as the first argument of updateState (the hide and unhide codes), of readData
     * (the FRAGMENT_STATE codes) and as a send request's Message.what (DATA_TO_MODULE).
     */
    public static final int FRAGMENT_CUSTOM_HIDE = 1;
    public static final int FRAGMENT_UNHIDDEN = 2;
    public static final int DATA_TO_MODULE = 3;
    public static final int FRAGMENT_STATE_1 = 4;
    public static final int FRAGMENT_STATE_2 = 5;
    public static final int FRAGMENT_STATE_DATA = 6;
    public static final int FRAGMENT_STATE_NUMBER = 7;
    public static final int FRAGMENT_STATE_CONNECT_STATE = 8;
    public static final int FRAGMENT_STATE_SEND_SEND_TITLE = 9;
    public static final int FRAGMENT_STATE_LOG_MESSAGE = 17;

    // 状态变量
    public static boolean mReadStatus = false;     // 查询信息状态
    public static boolean mReadDataStatus = false; // 接收查询信息命令
    public static boolean mGetReadDataStatus = false; // 查看数据状态
    public static boolean mSetStatus = false;       // 设置信息状态
    public static boolean mTestStatus = false;      // 测试状态
    public static boolean mSetDataStatus = false; // 接收设置信息命令
    public static boolean mHandStatus = false;	  // 握手状态
    /**
     * mConnected gates the timer task. It is set in connectSucceed and cleared on a manual
     * disconnect from the title and in onDestroy.
     */
    public static boolean mConnected = false;     // 连接状态

    public static int mReadNumIndex = -1;     // 显示设备总数
    /**
     * Set back to 1 whenever an active data view is cancelled by leaving the read page, and again
     * in onDestroy.
     */
    public static int mReadIndex = 0;         // 查看数据计数

    // 报警值
    public static int mAlarmRpwValue = 0; // 转速报警值
    public static int mAlarmRwfValue = 0; // 转向频率报警值
    public static int mAlarmVpwValue = 0; // 电量报警值

    // 开关量
    public static int AutoHold = 0;       // 自动锁定开关
    public static int HoldSave = 0;       // 数据保持开关
    public static int AutoOff = 0;        // 自动关机开关
    public static int AutoShift = 0;      // 自动换档开关
    public static boolean HoldButton = false; // 数据保持状态
    public static int[] SaveNum = {0,0,0,0,0,0,0,0,0,0}; // 存储器读取参数
   
    // 通讯延时相关
    public static byte SetTimeFlag = 0x00;   // 设置时间开关
    public static byte SetAlarmFlag = 0x00;  // 设置信息开关
    public static int  Handnum = 0;     // 握手计数器
    public static boolean Test = false;  // 测试状态
    public static byte TestMode = 0; // 测量类型
    /**
     * Passed as the payload when the timer reports that a test start or a result read got no
     * reply.
     */
    public static byte[] KeyMode = {0,0,0,0,0,0,0,0,0,0,}; // 按键监听
    public static int  Handnum1 = 0;
    public static boolean InterfaceInit = true;
    public static boolean KeyFlag = false; // 按键状态
    public static boolean StartFlag = false; // 启动状态
    public static boolean StopFlag = false;  // 停止状态
    public static byte R_Mode = 0; // 约束模式
    public static  byte U_Gear = 0; // 上挡状态
    public static byte   cont = 0; // 弹窗标志
    // 下位机交互协议数组
    // 测试数组
    public static  byte[] test_dig = new byte [36];
    /**
     * test_dig holds the bytes that star_test_lmf sends on every retry of a test start. The same
     * array goes to the read page when a record read times out.
     */
    public static volatile byte test_send_blg = 0; // 测试发送标志
    public static volatile byte test_send_ti = 0;  // 测试延时标志

    /**
     * Set once the device acknowledges a test start ('1' reply) and cleared when a '0' frame
     * reports status 0x00. While it is set, record reads are not resent.
     */
    public static volatile byte wait_test_blg = 0; // 等待测试标志

    public static volatile byte test_result_read_blg = 0; // 获取当前测试结果标志
    public static volatile byte test_result_read_ti = 0;  // 获取当前测试结果延时

    public static volatile byte test_result_save_blg = 0; // 保存结果
    public static volatile byte test_result_save_ti = 0;  // 保存结果延时

    public static volatile byte test_record_read_blg = 0; // 读取记录
    public static volatile byte test_record_read_ti = 0;  // 读取记录延时
    /**
     * The record number expected in the next '3' reply. Replies carrying any other number are
     * ignored; the counter moves up by one per accepted record and stops at 500.
     */
    public static volatile int  test_record_read_num = 0; // 读取测试记录序号

    public static volatile byte set_time_blg = 0; // 设置时间标志
    public static volatile byte set_time_ti = 0;  // 设置时间延时

    /**
     * A single Timer thread runs the task every 500 ms after a 500 ms delay, so the task runs off
     * the UI thread. It is cancelled in onDestroy.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // The task stays idle until connectSucceed has filled modules and mConnected is true.
            if (modules != null ){
                if (mConnected) {
                    DeviceModule m = modules.get(0);
                    // A fresh DataAnalysis builds the command bytes on each tick.
                    DataAnalysis data = new DataAnalysis();

                    // 设置时间
                    if (set_time_blg!=0) {
                        // Requests are checked in a fixed priority: set time, test start, result
                        // read, result save, record read. The first one with retries left sends
                        // its command and returns, so at most one frame goes out per tick.
                        if (set_time_ti != 0) {
                            mHoldBluetooth.sendData(m, data.set_time_lmf());
                            set_time_ti--;
                            return;
                        }
                        else {
                            // When the counter reaches zero without a reply, the flag is cleared
                            // and the failure reported. The tick then goes on to the later checks
                            // in the same pass.
                            set_time_blg = 0;
                            toast("设置时间失败，请重试或者返回上一界面重新连接", 1);
                        }
                    }

                    if (test_send_blg!=0)
                    {
                        // If m is null, the counter is not decremented, and control falls through
                        // to the later checks.
                        if (test_send_ti!=0){
                            if (m != null) {
                                mHoldBluetooth.sendData(m, data.star_test_lmf(test_dig));
                                test_send_ti--;
                                return;
                            }
                        }
                        else{
                            test_send_blg = 0;
                            // Code 3 tells the test page, on the main thread, that the start
                            // command was never acknowledged.
                            runOnUiThread(() -> mMessage.dis_tes_result(3, KeyMode));
                        }
                    }

                    if (test_result_read_blg !=0)
                    {
                        // For example, a '0' reply arms test_result_read_ti = 10. The read command
                        // is then resent up to ten times, about 5 s at 500 ms per tick, before
                        // code 1 reports the timeout.
                        if (test_result_read_ti != 0) {
                            mHoldBluetooth.sendData(m, data.read_test_resule_lmf());
                            test_result_read_ti--;
                            return;
                        }
                        else
                        {
                            runOnUiThread(() -> mMessage.dis_tes_result(1, KeyMode));
                            test_result_read_blg = 0;
                        }
                    }

                    if (test_result_save_blg !=0)
                    {
                        if (test_result_save_ti!= 0){
                            mHoldBluetooth.sendData(m, data.save_test_resule_lmf());
                            test_result_save_ti--;
                            return;
                        }
                        else {
                            test_result_save_blg = 0;
                            toast("保存失败，原因是通信故障，请重试或者返回上一界面重新连接", 1);
                        }
                    }

                    // Record reads are held back while a test is waiting for its result, so the
                    // two exchanges never interleave.
                    if (wait_test_blg==0) {
                        if (test_record_read_blg != 0) {
                            if (test_record_read_ti != 0) {
                                mHoldBluetooth.sendData(m, data.read_test_record_lmf());
                                test_record_read_ti--;
                                return;
                            } else {
                                test_record_read_blg = 0;
                                toast("读取记录通信中断，请重试或者返回上一界面重新连接", 1);
                                // Code 2 closes the record display on the read page, on the main
                                // thread, even though the read failed.
                                runOnUiThread(() -> mRead.dis_tes_result(2, test_dig));
                            }
                        }
                    }
                   // When no request is pending, a handshake is sent instead, so the device
                   // receives one frame per tick for as long as the link is up.
                   mHoldBluetooth.sendData(m, data.getHandshakeCmd());
                    return;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication);
        setContext(this);
        // Polling starts here, before any connection exists; the task does nothing until
        // mConnected is set.
        timer.schedule(task,500,500);

    }

    @Override
    public void initAll() {
        // The order matters: initTitle must run before initFragment, because the pages are handed
        // mTitle. The test tab starts as the underlined one.
        mHoldBluetooth = HoldBluetooth.getInstance();
        initTitle();
        initDataListener();
        initFragment();
        initImage();
        // setState returns an UnderlineTextView, and that return value is kept as the current
        // underline.
        mUnderlineTV = mTestTV.setState(true);
    }
    
    /**
     * Each tab handler unmarks this view before marking the new tab and storing it here, so the
     * previously underlined tab is always cleared first.
     */
    private UnderlineTextView mUnderlineTV;
    private void initImage() {
        ImageView imageTest = findViewById(R.id.imageTest);
        imageTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips all work when the test tab is already current, so tapping it
                // again cancels nothing.
                if (mUnderlineTV != mTestTV) {
                    if (mUnderlineTV != null) mUnderlineTV.setState(false);
                    mUnderlineTV = mTestTV;
                    mUnderlineTV.setState(true);
                    CommunicationActivity.this.mViewPager.setCurrentItem(0);

                    // 查看数据状态
                    if (mGetReadDataStatus) {
                        mGetReadDataStatus = false; // 获取查看信息状态
                        mReadIndex = 1; // 查看数据计数

                        ToastUtil.missToast(mTestTV.getContext());
                        ToastUtil.showToast(mTestTV.getContext(), "获取数据取消！", 0);
                    }

                    // 状态量切换
                    mReadStatus = false;
                    mReadDataStatus = false;
                    mTestStatus = true;
                    mSetStatus = false;
                }
            }
        });

        ImageView imageRead = findViewById(R.id.imageRead);
        imageRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnderlineTV != mReadTV) {
                    if (mUnderlineTV != null) mUnderlineTV.setState(false);
                    mUnderlineTV = mReadTV;
                    mUnderlineTV.setState(true);
                    CommunicationActivity.this.mViewPager.setCurrentItem(1);
                    // FRAGMENT_UNHIDDEN marks the read page as current. When read or set is not
                    // current it receives its hide code instead (FRAGMENT_CUSTOM_HIDE for read,
                    // FRAGMENT_THREE_HIDE for set).
                    if (mRead != null) mRead.updateState(FRAGMENT_UNHIDDEN);

                    // 状态量切换
                    mReadStatus = true;
                    mReadDataStatus = false;
                    mTestStatus = false;
                    mGetReadDataStatus = false;
                    mSetStatus = false;
                    mSetDataStatus = false;
                }
            }
        });

        ImageView imageSet = findViewById(R.id.imageSet);
        imageSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnderlineTV != mSetTV) {
                    if (mUnderlineTV != null) mUnderlineTV.setState(false);
                    mUnderlineTV = mSetTV;
                    mUnderlineTV.setState(true);
                    CommunicationActivity.this.mViewPager.setCurrentItem(2);
                    if (mSet != null) mSet.updateState(FRAGMENT_UNHIDDEN);

                    // 查看数据状态
                    if (mGetReadDataStatus) {
                        mGetReadDataStatus = false; // 获取查看信息状态
                        mReadIndex = 1; // 查看数据计数

                        ToastUtil.missToast(mSetTV.getContext());
                        ToastUtil.showToast(mSetTV.getContext(), "获取数据取消！", 0);
                    }

                    // 状态量切换
                    mReadStatus = false;
                    mReadDataStatus = false;
                    mTestStatus = false;
                    mSetStatus = true;
                }
            }
        });
        UnderlineTextView testLabel = findViewById(R.id.test);
        testLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnderlineTextView label = (UnderlineTextView) v;
                if (mUnderlineTV != null) mUnderlineTV.setState(false);
                label.setState(true);
                mUnderlineTV = label;
                // Every tab tap first puts the read and set pages into their idle codes. The
                // chosen page's current code is raised after setCurrentItem.
                if (mRead != null)   mRead.updateState(FRAGMENT_CUSTOM_HIDE);
                if (mSet != null)    mSet.updateState(FRAGMENT_THREE_HIDE);
                CommunicationActivity.this.mViewPager.setCurrentItem(0);

                // 查看数据被取消时，使 mReadIndex = 1
                if (mGetReadDataStatus) {
                    mGetReadDataStatus = false;
                    mReadIndex = 1;
                }
                mReadStatus = false;
                mReadDataStatus = false;
                mTestStatus = true;
                mSetStatus = false;
            }
        });

        UnderlineTextView readLabel = findViewById(R.id.read);
        readLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnderlineTextView label = (UnderlineTextView) v;
                if (mUnderlineTV != null) mUnderlineTV.setState(false);
                label.setState(true);
                mUnderlineTV = label;
                if (mRead != null) mRead.updateState(FRAGMENT_CUSTOM_HIDE);
                if (mSet != null) mSet.updateState(FRAGMENT_THREE_HIDE);
                CommunicationActivity.this.mViewPager.setCurrentItem(1);
                // mRead receives FRAGMENT_CUSTOM_HIDE and then FRAGMENT_UNHIDDEN within the same
                // handler, ending in the current-page code.
                if (mRead != null) mRead.updateState(FRAGMENT_UNHIDDEN);

                // 状态量切换
                mReadStatus = true;
                mReadDataStatus = false;
                mTestStatus = false;
                mGetReadDataStatus = false;
                mSetStatus = false;
                mSetDataStatus = false;
            }
        });

        UnderlineTextView setLabel = findViewById(R.id.set);
        setLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View 点击
                UnderlineTextView label = (UnderlineTextView) v;
                if (mUnderlineTV != null) mUnderlineTV.setState(false);    // 当前fragment
                label.setState(true);
                mUnderlineTV = label;
                if (mRead != null) mRead.updateState(FRAGMENT_CUSTOM_HIDE);
                if (mSet != null) mSet.updateState(FRAGMENT_THREE_HIDE);
                CommunicationActivity.this.mViewPager.setCurrentItem(2);
                if (mSet != null) mSet.updateState(FRAGMENT_UNHIDDEN);

                // 结束状态
                if (mGetReadDataStatus) {
                    mGetReadDataStatus = false;
                    mReadIndex = 1;
                }

                mReadStatus = false;
                mReadDataStatus = false;
                mTestStatus = false;
                mSetStatus = true;
            }
        });
    }

    // 图片按钮无法转换为 UnderlineTextView，由 catch 分支处理
    @OnClick({R.id.test,R.id.read, R.id.set,R.id.log, R.id.imageTest, R.id.imageRead, R.id.imageSet})
    private void onClick(View view) {
        // For the ImageView ids this cast throws ClassCastException before any underline changes,
        // and the catch branch below handles those ids.
        try{
        // 点击事件
        UnderlineTextView label = (UnderlineTextView) view;

        // 取消下划线
        if (mUnderlineTV != null) mUnderlineTV.setState(false);
        mUnderlineTV = label;
        mUnderlineTV.setState(true);
        if (mRead != null) mRead.updateState(FRAGMENT_CUSTOM_HIDE);
        if (mSet != null) mSet.updateState(FRAGMENT_THREE_HIDE);
        // Before this switch runs, the underline has already moved to the tapped label and both
        // pages have been reset to their idle codes.
        switch (view.getId()) {
            case R.id.read: // 获取read视图
                mViewPager.setCurrentItem(1);

                // 获取view.setData
                if (mRead != null) mRead.updateState(FRAGMENT_UNHIDDEN);

                // 状态量切换
                mReadStatus = true;
                mReadDataStatus = false;
                mTestStatus = false;
                mGetReadDataStatus = false;
                mSetStatus = false;
                mSetDataStatus = false;
                break;
            case R.id.test:
                mViewPager.setCurrentItem(0);

                // 查看数据状态
                if (mGetReadDataStatus) {
                    mGetReadDataStatus = false; // 获取查看信息状态
                    mReadIndex = 1; // 查看数据计数

                    // 获取其他视图时 取消选择
                    ToastUtil.missToast(this);
                    ToastUtil.showToast(this, "获取数据取消！", 0);
                }

                // 状态量切换
                mReadStatus = false;
                mReadDataStatus = false;
                mTestStatus = true;
                mSetStatus = false;
                break;
            case R.id.set:
                mViewPager.setCurrentItem(2);

                // 获取view.setData
                if (mSet != null) mSet.updateState(FRAGMENT_UNHIDDEN);

                // 查看数据状态
                if (mGetReadDataStatus) {
                    mGetReadDataStatus = false; // 获取查看信息状态
                    mReadIndex = 1; // 查看数据计数

                    // 获取其他视图时 取消选择
                    ToastUtil.missToast(this);
                    ToastUtil.showToast(this, "获取数据取消！", 0);
                }

                // 状态量切换
                mReadStatus = false;
                mReadDataStatus = false;
                mTestStatus = false;
                mSetStatus = true;
                break;
            // The log page is shown, but no mode flags change.
            case R.id.log:
                mViewPager.setCurrentItem(3);
                break;
            default:
                break;
        }
    }
    catch (Exception e) {
        // The read and set pages are put back to their idle codes before the chosen image's branch
        // raises one of them again.
        if (mRead != null) mRead.updateState(FRAGMENT_CUSTOM_HIDE);
        if (mSet != null) mSet.updateState(FRAGMENT_THREE_HIDE);
        switch (view.getId()) {
            case R.id.imageRead:
                // As in initImage, the guard leaves everything unchanged when the target tab is
                // already underlined.
                if (mUnderlineTV != mReadTV) {
                    if (mUnderlineTV != null) mUnderlineTV.setState(false);
                    mUnderlineTV = mReadTV;
                    mUnderlineTV.setState(true);
                    CommunicationActivity.this.mViewPager.setCurrentItem(1);
                    if (mRead != null) mRead.updateState(FRAGMENT_UNHIDDEN);

                    // 状态量切换
                    mReadStatus = true;
                    mReadDataStatus = false;
                    mTestStatus = false;
                    mGetReadDataStatus = false;
                    mSetStatus = false;
                    mSetDataStatus = false;
                }
                break;
            case R.id.imageTest:
                if (mUnderlineTV != mTestTV) {
                    if (mUnderlineTV != null) mUnderlineTV.setState(false);
                    mUnderlineTV = mTestTV;
                    mUnderlineTV.setState(true);
                    CommunicationActivity.this.mViewPager.setCurrentItem(0);

                    // 查看数据状态
                    if (mGetReadDataStatus) {
                        mGetReadDataStatus = false;
                        mReadIndex = 1;

                        ToastUtil.missToast(mTestTV.getContext());
                        ToastUtil.showToast(mTestTV.getContext(), "获取数据取消！", 0);
                    }

                    // 状态量切换
                    mReadStatus = false;
                    mReadDataStatus = false;
                    mTestStatus = true;
                    mSetStatus = false;
                }
                break;
            case R.id.imageSet:
                if (mUnderlineTV != mSetTV) {
                    if (mUnderlineTV != null) mUnderlineTV.setState(false);
                    mUnderlineTV = mSetTV;
                    mUnderlineTV.setState(true);
                    CommunicationActivity.this.mViewPager.setCurrentItem(2);
                    if (mSet != null) mSet.updateState(FRAGMENT_UNHIDDEN);

                    // 查看数据状态
                    if (mGetReadDataStatus) {
                        mGetReadDataStatus = false; // 获取查看信息状态
                        mReadIndex = 1; // 查看数据计数

                        // 获取其他视图时 取消选择
                        ToastUtil.missToast(mSetTV.getContext());
                        ToastUtil.showToast(mSetTV.getContext(), "获取数据取消！", 0);
                    }

                    // 状态量切换
                    mReadStatus = false;
                    mReadDataStatus = false;
                    mTestStatus = false;
                    mSetStatus = true;
                }
                break;
            default:
                break;
        }
    }
    }
    /**
     * Pages are added in position order, so the addFragment calls fix indexes 0, 1 and 2.
     */
    private void initFragment() {
        ViewPagerManage mViewPagerManage = new ViewPagerManage(mViewPager);
        mMessage = (IMessageInterface) mViewPagerManage.addFragment(new FragmentTest());
        mRead = (IMessageInterface) mViewPagerManage.addFragment(new FragmentRead());
        mSet = (IMessageInterface) mViewPagerManage.addFragment(new FragmentSet());

        // Fragment 设置Handler
        mMessage.setHandler(mFragmentHandler);
        mRead.setHandler(mFragmentHandler);
        mSet.setHandler(mFragmentHandler);

        // update 视图对象
        mMessage.readData(FRAGMENT_STATE_SEND_SEND_TITLE, mTitle, null);
        mRead.readData(FRAGMENT_STATE_SEND_SEND_TITLE, mTitle, null);
        mSet.readData(FRAGMENT_STATE_SEND_SEND_TITLE, mTitle, null);

        mViewPagerManage.setDuration(400);
        // Swipes arrive here as well as taps, so this listener repeats the tab logic to keep the
        // underline and mode flags in line with the page on screen.
        mViewPagerManage.setPositionListener(new ViewPagerManage.PositionListener() {
            @Override
            public void onPageSelected(int position) {
                if (mUnderlineTV != null) mUnderlineTV.setState(false);

                // 获取read.view
                if (mRead != null) {
                    // Exactly one of read or set gets its current code (2) for a given position;
                    // the other is put back to its idle code.
                    if (position == 1) {
                        mRead.updateState(FRAGMENT_UNHIDDEN);
                    } else {
                        mRead.updateState(FRAGMENT_CUSTOM_HIDE);
                    }
                }

                // 获取set.view
                if (mSet != null) {
                    if (position == 2) {
                        mSet.updateState(FRAGMENT_UNHIDDEN);
                    } else {
                        mSet.updateState(FRAGMENT_THREE_HIDE);
                    }
                }

                // 视图切换
                switch (position) {
                    // Page 3 updates the underline only when mLog is set.
                    case 3:
                        if (mLog != null) {
                            mUnderlineTV = mLogTV.setState(true);
                        }
                        break;
                    case 2:
                        mUnderlineTV = mSetTV.setState(true);
                        Log.e("mSetTV", "Hello");

                        // 获取数据状态
                        if (mGetReadDataStatus) {
                            mGetReadDataStatus = false;
                            mReadIndex = 1; // 查看数据信息

                            // 获取其他视图时 取消选择
                            ToastUtil.missToast(mSetTV.getContext());
                            ToastUtil.showToast(mSetTV.getContext(), "获取数据取消！", 0);
                        }

                        // 状态量切换
                        mReadStatus = false;
                        mReadDataStatus = false;
                        mTestStatus = false;
                        mSetStatus = true;
                        break;
                    case 1:
                        mUnderlineTV = mReadTV.setState(true);
                        Log.e("mReadTV", "Hello");

                        // 状态量切换
                        mReadStatus = true;
                        mReadDataStatus = false;
                        mTestStatus = false;
                        mGetReadDataStatus = false;
                        mSetStatus = false;
                        mSetDataStatus = false;
                        break;
                    case 0:
                        mUnderlineTV = mTestTV.setState(true);
                        Log.e("mTestTV", "Hello");

                        // 获取数据状态
                        if (mGetReadDataStatus) {
                            mGetReadDataStatus = false;
                            mReadIndex = 1;

                            ToastUtil.missToast(mTestTV.getContext());
                            ToastUtil.showToast(mTestTV.getContext(), "获取数据取消！", 0);
                        }


                        // 状态量切换
                        mReadStatus = false;
                        mReadDataStatus = false;
                        mTestStatus = true;
                        mSetStatus = false;
                        break;
                    default:
                        break;
                }
            }
        });
        // The adapter is attached only after all pages and the position listener are in place.
        mViewPager.setAdapter(mViewPagerManage.getAdapter());
        // A limit of 4 keeps every page held off screen, so switching pages does not destroy them
        // and they keep the handler and state pushed to them in this method.
        mViewPager.setOffscreenPageLimit(4);
    }

    // 检查数据是否正确
    public boolean checkRecieveData(byte[] data) {
        int crc;
        int temp;

        // 帧头
        if (data[0] != (byte) 0xAA) return false;
        // 地址码
        if (data[1] != (byte) 0x10) return false;
        // 功能码
        if (data[2] != (byte) 0x02) return false;

        crc = DataAnalysis.CDC_16_mobs_lab(data, data[4] + 4, 0);
        // Java bytes are signed, so 256 is added to negative values. For example, (byte)0xC3 reads
        // as -61 and becomes 195 before being compared with crc & 0x0ff.
        if (data[data[4] + 4] < 0) {
            temp = 256 +  data[data[4] + 4];
        } else {
            temp =  data[data[4] + 4];
        }
        if (temp != (crc & 0x0ff)) return false;
        if (data[data[4] + 5] < 0) {
            temp = 256 + data[data[4] + 5];
        } else {
            temp =  data[ data[4] + 5];
        }

        // The high byte is compared only after the low byte matched, so both must agree for the
        // frame to pass.
        if (temp == (crc >> 8 & 0x0ff)) return true;
        return false;
    }

    // 获取接收的记录序号
    private int get_receive_record_number(byte[] buf)
    {
        int i, j;
        switch (buf[7]) {
            case 0x00:
                i = 0;
                break;
            case 0x01:
                i = 1;
                break;
            default:
                i =  buf[7];
                if (i < 0) {
                    i = 256 + i;
                }
                break;
        }
        switch (buf[6]) {
            case 0x00:
                j = 0;
                break;
            case 0x01:
                j = 1;
                break;
            default:
                j =  buf[6];
                if (j < 0) {
                    j = 256 + j;
                }
                break;
        }
        i = i * 256 + j;
        return i;
    }


    // 初始化数据监听 onReadDataListener
    private void initDataListener() {
        HoldBluetooth.OnReadDataListener onReadDataListener = new HoldBluetooth.OnReadDataListener() {
            @Override
            public void readData(String deviceName, byte[] data) {
                try {
                    // 检验是否接收正确
                    if (!checkRecieveData(data)) return;

                    // Byte 3 selects the reply type by ASCII digit. Each branch returns early when
                    // its request is not pending, so a reply that nobody is waiting for is
                    // ignored.
                    if ((data[3] == (byte) '0')&&(wait_test_blg != 0)) {
                        // Status 0x00 in byte 6 ends the wait and arms a result read with 10
                        // retries.
                        if (data[6]==(byte) 0x00) {
                            wait_test_blg = 0;
                            test_result_read_ti = 10;
                            test_result_read_blg = 1;
                        }
                    }
                    // test cmd
                    if (data[3] == (byte) '1') {
                        // Once the flag is cleared, a repeated acknowledgement is ignored, so the
                        // test page sees code 0 only once per start.
                        if (test_send_blg == 0 ) return;
                        test_send_blg = 0;
                        wait_test_blg = 1;
                        mMessage.dis_tes_result(0, data);
                    }

                    if (data[3] == (byte) '2') {
                        if (test_result_read_blg == 0) return;
                        test_result_read_blg = 0;
                        mMessage.dis_tes_result(2, data);
                    }

                    if (data[3] == (byte) '3') {
                        if (test_record_read_blg == 0) return;
                        // The reply must carry the expected record number; stale or duplicate
                        // replies are dropped and the timer keeps retrying.
                        if (test_record_read_num != get_receive_record_number(data)) return;
                        // Bytes 8 to 11 all equal to 0xFF mark the end of the stored records.
                        int flag = 1;
                        if (data[8] != (byte) 0xFF) flag = 0;
                        if (data[9] != (byte) 0xFF) flag = 0;
                        if (data[10] != (byte) 0xFF) flag = 0;
                        if (data[11] != (byte) 0xFF) flag = 0;
                        if (flag != 0) {
                            test_record_read_blg = 0;
                            toast("Read record complete.", 1);
                            mRead.dis_tes_result(2, data);
                        }
                        else{
                            // Each record goes to the read page with code 1. The next number is
                            // requested by re-arming 10 retries, and the timer sends that request
                            // on its next tick.
                            mRead.dis_tes_result(1, data);
                            test_record_read_num++;
                            // Reading also stops once the counter reaches 500, even without an end
                            // marker.
                            if (test_record_read_num >= 500) {
                                test_record_read_blg = 0;
                                toast("Read record complete.", 1);
                                mRead.dis_tes_result(2, data);
                            } else {
                                test_record_read_ti = 10;
                                test_record_read_blg = 1;
                            }
                        }
                    }

                    if (data[3] == (byte) '4') {
                        if (test_result_save_blg == 0) return;
                        test_result_save_blg = 0;
                        // Byte 6 carries the save status; any other value clears the flag without
                        // a toast.
                        if (data[6] == (byte) 0x00) {
                            toast("Save successfully.", 1);
                        }
                        else if (data[6] == (byte) 0x01) {
                            toast("Failed to save. The storage is full.", 1);
                        }
                        else if (data[6] == (byte) 0x02) {
                            toast("Saved.", 1);
                        }
                    }

                    if (data[3] == (byte) '5') {
                        // Any '5' reply that arrives while a time set is pending counts as
                        // success; no status byte is checked.
                        if (set_time_blg == 0) return;
                        set_time_blg = 0;
                        toast("Time synchronization succeeded. ", 1);
                    }
                } catch (Exception e) {
                    // Exceptions, such as a short frame indexed past its end, are printed and the
                    // frame is discarded.
                    e.printStackTrace();
                }
            }

            @Override
            public void reading(boolean isStart) {
                /*
                 * 开始查看数据
                 * 数据查看完成
                 * 更新状态
                 */
                if (isStart) {
                    // A start maps to updateState code 4 and an end to code 5 on the test page.
                    mMessage.updateState(4);
                } else {
                    mMessage.updateState(5);
                }
            }

            @Override
            public void connectSucceed() {
                // Only the first connected module is used. Every page receives it under
                // FRAGMENT_STATE_DATA before mConnected lets the timer start sending.
                modules = mHoldBluetooth.getConnectedArray();
                mMessage.readData(FRAGMENT_STATE_DATA, modules.get(0), null);
                mRead.readData(FRAGMENT_STATE_DATA, modules.get(0), null);
                mSet.readData(FRAGMENT_STATE_DATA, modules.get(0), null);
                setState(CONNECTED);
                mConnected = true;
                log("连接成功: " + modules.get(0).getName());
            }

            @Override
            public void errorDisconnect(DeviceModule deviceModule) {
                // Only the first unexpected disconnect schedules a reconnect. mErrorDisconnect
                // stays set until a later connectSucceed runs setState(CONNECTED), so a second
                // failure in between falls through to the DISCONNECT state and a toast.
                if (mErrorDisconnect == null) {
                    mErrorDisconnect = deviceModule;
                    if (mHoldBluetooth != null && deviceModule != null) {
                        // 延迟重连
                        mFragmentHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHoldBluetooth.connect(deviceModule);
                                setState(CONNECTING);
                            }
                        }, 2000);
                        return;
                    }
                }
                setState(DISCONNECT);
                if (deviceModule != null) {
                    toast(deviceModule.getName() + "connection failed.Click the disconnection in the upper right corner to try reconnecting.", 1);
                } else {
                    toast("Failed to connect the module, please return to the previous page to reconnect.", 1);
                }
            }


            @Override
            public void readNumber(int number) {
                // Passes the number to the test page under FRAGMENT_STATE_NUMBER.
                mMessage.readData(FRAGMENT_STATE_NUMBER, number, null);
            }

            @Override
            public void readLog(String Tag, String Data, String lv) {
                if (mLog != null) {
                    // Each log line is wrapped in a FragmentLogItem before being forwarded; when
                    // mLog is null, the line is dropped.
                    mLog.readData(FRAGMENT_STATE_LOG_MESSAGE, new FragmentLogItem(Tag, Data, lv), null);
                }
            }

        };
        mHoldBluetooth.setOnReadListener(onReadDataListener);
    }

    // 设置title
    private void initTitle() {
        // The right-hand title text doubles as a button whose action depends on the text currently
        // shown.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                String state = tv.getText().toString();
                // CONNECTING matches no case, so taps while a connection is in progress do
                // nothing.
                switch (state) {
                    case CONNECTED: { // 断开连接
                        if (modules != null && mHoldBluetooth != null) {
                        	/*
                             * 取消握手功能
                             * 状态为非连接状态
                             * 临时断开
                             */

                            mReadStatus = false;
                            mSetStatus = false;
                            mTestStatus = false;
                            mConnected = false;
                            mHandStatus = false;
                            // The flags are cleared before tempDisconnect, so later timer ticks
                            // see mConnected false and send nothing.
                            mHoldBluetooth.tempDisconnect(modules.get(0));

                            // 非连接状态
                            setState(DISCONNECT);
                        }
                        break;
                    }
                        // 点击右上角重新连接
                    case DISCONNECT: {
			                /*
             				 * 连接设备
             				 * 状态 正在连接
             				 */
                        if ((modules != null || mErrorDisconnect != null) && mHoldBluetooth != null) {
                            // Prefers the last connected module and falls back to the one
                            // remembered from an unexpected disconnect.
                            mHoldBluetooth.connect(modules != null && modules.get(0) != null ? modules.get(0) : mErrorDisconnect);
                            log("开启连接动画..");
                            setState(CONNECTING);
                        } else {
                            toast("连接失败...", 0);
                            setState(DISCONNECT);
                        }
                        break;
                    }
                }
            }
        };
        mTitle = new DefaultNavigationBar
                .Builder(this, findViewById(R.id.communication_name))
                .setTitle("TTR_Tester")
                .setRightText(CONNECTING)
                .setRightClickListener(onClickListener)
                .builer();
        // The title starts with the CONNECTING text and its loading indicator on, until a
        // connection callback calls setState.
        mTitle.updateLoadingState(true);
    }

    // 设置状态
    private void setState(String state) {
        switch (state) {
            case CONNECTED:
                mHandStatus = false;
                mTitle.updateRight(CONNECTED);
                mSet.readData(FRAGMENT_STATE_CONNECT_STATE, CONNECTED, null);
                mErrorDisconnect = null;
                break;
            case CONNECTING:
                mTitle.updateRight(CONNECTING);
                mTitle.updateLoadingState(true);
                mSet.readData(FRAGMENT_STATE_CONNECT_STATE, CONNECTING, null);
                break;
            case DISCONNECT:
                mTitle.updateRight(DISCONNECT);
                mSet.readData(FRAGMENT_STATE_CONNECT_STATE, DISCONNECT, null);
                break;
            default:
                break;
        }
    }

    // 接收信息处理
    private Handler mFragmentHandler = new Handler(new Handler.Callback() {
        // This Handler is created during construction on the main thread, so handleMessage and the
        // delayed reconnect both run on that thread's looper.
        @Override
        public boolean handleMessage(Message msg) {
            // Pages post a Message whose obj is a FragmentMessageItem. The byte data is cloned
            // before sending, and items without a module are dropped.
            FragmentMessageItem item = (FragmentMessageItem) msg.obj;
            DeviceModule m = item.getModule();
            if (m != null) {
                mHoldBluetooth.sendData(m, item.getByteData().clone());
            }
            // Returning false lets Handler's own handleMessage run as well, and that method does
            // nothing.
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no further commands go out. The static fields are then
        // reset because they outlive this activity, and a new instance would otherwise start with
        // stale flags.
        timer.cancel(); // 停止定时器
        mReadIndex = 1;
        mReadStatus = false;
        mSetStatus = false;
        mConnected = false;	// 连接状态
        mHandStatus = false;// 握手状态
        Handnum = 0;
        test_send_blg = 0;
        wait_test_blg = 0;
        test_result_read_blg = 0;
        test_result_save_blg = 0;
        test_record_read_blg = 0;
        set_time_blg = 0;
        mFragmentHandler.removeCallbacksAndMessages(null); // drops a reconnect that errorDisconnect posted
        // The link to the module in use is dropped and the title and set page are told DISCONNECT.
        if (modules != null && mHoldBluetooth != null) {
            while (mHandStatus);
            mHoldBluetooth.tempDisconnect(modules.get(0));
            setState(DISCONNECT);
        }
        // Every module held by the Bluetooth manager is disconnected, not only the one this
        // activity used.
        if (mHoldBluetooth.getmAllBluetoothManage() != null) {
            mHoldBluetooth.disconnectArray(mHoldBluetooth.getmAllBluetoothManage());
        }
        super.onDestroy();
    }
}
