/*
 * Shows one leave request for audit. onCreate reads the AuditLeaveInfo extra and the stored login,
 * fills in the name, department and reason, and starts two background threads: one for the
 * remaining leave days and one for the viewer's role. Both post to mHandler, so the views change
 * on the main thread. The role reply builds the two-tab pager and picks which of the three action
 * buttons show. The buttons start AuditAction or DeductLeaveAction, which send the detail tab's
 * per-day list as JSON, toast the result and may leave through onBackPressed.
 */
package my.RalsaLia.com.leave;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.C;
import com.mobile.utils.ReadLoaclStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.adapter.MyFragmentPagerAdapter;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.leave.model.Audit;
import my.RalsaLia.com.leave.model.AuditLeaveInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditDetailActivity extends FragmentActivity {

	// 两个选项卡的名称
	private TextView tvTabDetail, tvTabHistory;
	// 顶部选项卡下方的横线
	private ImageView ivBottomLine;
	// 当前的索引(第几项)
	private int currIndex = 0;
	// 底部横线的长度
	private int bottomLineWidth;
	private int offset = 1000;// 每页的偏移量
	private Resources resources;

	// ViewPager
	private ViewPager mPager;
	// 选项卡内容集合
	private ArrayList<Fragment> fragmentsList;
	/**
	 * Both tabs stay null until the role reply reaches mHandler; the two submit tasks read
	 * detailFragment and fall into their "no detail" path until then.
	 */
	private Fragment detailFragment, historyFragment;

	// 滑动图片位移量
	private int position_one, position_two;

	// 请假状态信息实体类
	private AuditLeaveInfo leaveInfo = null;
	/*
	 * 用户名，部门名，剩余年假，按钮，理由
	 */
	private TextView userNameTvw, userDepartNameTvw, availableDaysTvw,
			leftDoTvw, middelDoTvw, rightDoTvw, reasonTvw;
	// 理由条目布局
	private LinearLayout reasonLyt;
	private View oprcut1, oprcut2;

	// 本地信息实体类
	private LocalInfo localInfo;

	// 实现类
	private LeaveAuditImpl impl = null;

	/**
	 * Values for Message.what sent from the two loader threads to mHandler.
	 */
	private final byte HANDLER_AVAILABLE_RES = 0;
	private final byte HANDLER_ROLE_RES = 1;
	// 用户角色
	private String role = null;
	/**
	 * Taken from the "is_deduct" extra; when true the buttons confirm a deduction instead of
	 * auditing, and the flag is handed back to the caller in onBackPressed.
	 */
	private boolean isDeduct = false;

	// 审核同意&&扣假
	public final int AUDIT_YES_AND_DEDUCT = 2;
	// 审核同意&转交
	public final int AUDIT_YES_TO_OTHER = 5;
	// 审核不同意
	public final int AUDIT_NO = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData, because initData writes straight into the views it
		// finds; initListener then binds the buttons.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_detail_main);
		initView();
		initData();
		initListener();
	}

	private void initView() {
		initTop();
		InitTextView();// 选项卡
		resources = getResources();
		// Reads tvTabDetail's width, so it has to follow InitTextView.
		InitWidth();

		userNameTvw = (TextView) findViewById(R.id.audit_detail_main_emp_name);
		userDepartNameTvw = (TextView) findViewById(R.id.audit_detail_main_depart_name);
		availableDaysTvw = (TextView) findViewById(R.id.audit_detail_main_available_leave);
		leftDoTvw = (TextView) findViewById(R.id.audit_detai_main_left_do);
		middelDoTvw = (TextView) findViewById(R.id.audit_detai_main_middle_do);
		rightDoTvw = (TextView) findViewById(R.id.audit_detai_main_right_do);
		reasonTvw = (TextView) findViewById(R.id.audit_detail_main_reason);
		reasonLyt = (LinearLayout) findViewById(R.id.audit_detail_main_reason_lyt);
		oprcut1 = findViewById(R.id.audit_detai_main_opro_cut1);
		oprcut2 = findViewById(R.id.audit_detai_main_opro_cut2);
	}

	/**
	 * 初始化头标（选项卡）
	 */
	private void InitTextView() {
		tvTabDetail = (TextView) findViewById(R.id.audit_detail_main_detail);
		tvTabHistory = (TextView) findViewById(R.id.audit_detail_main_history);

		// The indexes 0 and 1 are the positions of the detail and history fragments in
		// fragmentsList.
		tvTabDetail.setOnClickListener(new MyOnClickListener(0));
		tvTabHistory.setOnClickListener(new MyOnClickListener(1));
	}

	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager() {
		// Called only from mHandler on the role reply, so role and isDeduct are already set when
		// they are handed to the detail fragment.
		mPager = (ViewPager) findViewById(R.id.audit_detail_main_viewPager);
		fragmentsList = new ArrayList<Fragment>();

		// After a rotation or a restore the pager shows the detail tab the system rebuilt, so the
		// actions read that one.
		detailFragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.audit_detail_main_viewPager + ":0");
		if (detailFragment == null){
			detailFragment = FragmentAuditDetail.newInstance(
					R.layout.audit_detail_tab1, this, leaveInfo, localInfo,
					isDeduct, role);
		}
		// Unlike the detail tab, the history tab is always created anew.
		historyFragment = FragmentAuditHistory.newInstance(
				R.layout.audit_detail_tab2, this, leaveInfo, localInfo,
				isDeduct);

		fragmentsList.add(detailFragment);
		fragmentsList.add(historyFragment);

		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),
				fragmentsList));
		mPager.setCurrentItem(0);// 设置当前显示标签页为第一页
		// The listener keeps currIndex and the bottom line in step with the selected page.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());// 页面变化时的监听器
	}

	/**
	 * 初始化滑动条
	 */
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.audit_detail_main_iv_bottom_line);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivBottomLine.getLayoutParams();
		// The line takes the detail tab's current width, then bottomLineWidth copies it.
		layoutParams.width = tvTabDetail.getWidth(); // 设置滑动条宽度为选项卡宽度
		bottomLineWidth = ivBottomLine.getLayoutParams().width;

		DisplayMetrics displayM = new DisplayMetrics();// DisplayMetrics:显示的度量
		getWindowManager().getDefaultDisplay().getMetrics(displayM);// 通过getWindowManager获取

		int screenW = displayM.widthPixels;// 得到屏幕的宽度
		// Half the screen width is how far the line slides between the tabs; for a 1080 px screen
		// it moves 0 to 540 and back.
		position_one = (int) (screenW / 2.0F);
		position_two = position_one * 1;// 位移量=屏幕总长/2
	}

	/**
	 * 初始化Activity参数
	 */
	private void initData() {
		Intent intent = getIntent();
		leaveInfo = (AuditLeaveInfo) intent.getSerializableExtra("audit_leave_info");
		// Without the leave info the activity finishes, but onCreate still goes on to
		// initListener.
		if (leaveInfo == null){
			finish();
		} else {
			localInfo = ReadLoaclStore.readDnsPort(this);
			// A stored login with both user ID and password empty also ends the activity.
			if ("".equals(localInfo.userID) && "".equals(localInfo.password)){
				finish();
			} else {
				isDeduct = intent.getBooleanExtra("is_deduct", false);
				impl = LeaveAuditImpl.getInstance(this, localInfo.url,
						localInfo.port, localInfo.launge);
				// 设置基本信息
				userNameTvw.setText(leaveInfo.userName);
				userDepartNameTvw.setText(leaveInfo.userdepart);
				// The reason row is made visible only for a non-empty reason, prefixed with the
				// tips string.
				if (leaveInfo.reason != null && (!"".equals(leaveInfo.reason))){
					reasonLyt.setVisibility(View.VISIBLE);
					reasonTvw.setText(getString(R.string.leave_reason_tips_str) + 
							leaveInfo.reason);
				}
				
				// Remaining-days loader: uses the first leave type, in map iteration order, whose
				// name contains "年" or "annual". It falls back to type 1 if none matches or no map
				// is stored.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Calendar cal = Calendar.getInstance();
						int typeID = 1;
						HashMap<Integer, String> leaveMaps = ReadLoaclStore
								.readLeaveType(AuditDetailActivity.this);
						if (leaveMaps != null) {
							Set<Map.Entry<Integer, String>> entries = leaveMaps
									.entrySet();
							Iterator<Map.Entry<Integer, String>> iter = entries
									.iterator();
							while (iter.hasNext()) {
								Map.Entry<Integer, String> entry = iter.next();
								String value = entry.getValue();
								if (value.indexOf("年") != -1
										|| value.indexOf("annual") != -1) {
									typeID = entry.getKey();
									break;
								}
							}
						}

						// A fallback date of year-month-day; Calendar.MONTH counts from 0, so in
						// March the middle part is 2. It is replaced by the request's startDate
						// whenever leaveInfo is set.
						String restLeaveDate = cal.get(Calendar.YEAR) + "-"
								+ cal.get(Calendar.MONTH) + "-"
								+ cal.get(Calendar.DAY_OF_MONTH);
						try {
							if (leaveInfo != null) {
								restLeaveDate = leaveInfo.startDate;
							}
						} catch (Exception e) {

						}

						// The returned string, possibly null, travels in msg.obj to the main
						// thread.
						String days = impl.getEmployeeSurplusLeaveRecord(
								leaveInfo.userID, typeID, restLeaveDate);
						mHandler.obtainMessage(HANDLER_AVAILABLE_RES, days)
								.sendToTarget();
					}
				}).start();
				
				// 获取角色
				new Thread(new Runnable() {
					@Override
					public void run() {
						// role is written on this thread; the message then tells the main thread
						// to build the tabs and buttons from it.
						role = impl.getEmployeeRole(localInfo.userID, leaveInfo.userID);
						mHandler.obtainMessage(HANDLER_ROLE_RES).sendToTarget();
					}
				}).start();
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_AVAILABLE_RES:
				// A null result leaves the days text as laid out; otherwise the day suffix string
				// is appended.
				if (msg.obj != null) {
					availableDaysTvw.setText(msg.obj.toString()
							+ getString(R.string.tian_str));
				}
				break;
			case HANDLER_ROLE_RES:
				// The pager is built before the buttons, and only once the role is known, since
				// the detail tab receives the role.
				InitViewPager();
				doShowRoleAction();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 事件监听绑定
	 */
	private void initListener() {
		leftDoTvw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 审核同意和扣假&&确认
				if (isDeduct){
					new DeductLeaveAction(true).execute();
				} else {
					new AuditAction(AUDIT_YES_AND_DEDUCT).execute();
				}
			}
		});
		
		middelDoTvw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 审核同意和转交&&确认
				new AuditAction(AUDIT_YES_TO_OTHER).execute();
			}
		});
		
		rightDoTvw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 不同意&&扣假
				if (isDeduct){
					new DeductLeaveAction(false).execute();
				} else {
					new AuditAction(AUDIT_NO).execute();
				}
			}
		});
	}

	// 初始化Top
	private void initTop() {
		TextView middle = (TextView) findViewById(R.id.leave_top_middle_id);
		middle.setText(getString(R.string.aidot_detail_str));
	}

	/**
	 * 角色处理
	 */
	private void doShowRoleAction() {
		// With no role from the server, the buttons stay as the layout defines them.
		if (role == null){
			return;
		}
		
		// Roles "1" and "1,3" get all three audit buttons, and roles "2" and "2,3" get approve and
		// refuse. In deduct mode each shows only the left button as "confirm", with both
		// separators hidden.
		if (role.equals("1") || role.equals("1,3")){
			if (isDeduct){
				leftDoTvw.setVisibility(View.VISIBLE);
				middelDoTvw.setVisibility(View.GONE);
				rightDoTvw.setVisibility(View.GONE);
				oprcut1.setVisibility(View.GONE);
				oprcut2.setVisibility(View.GONE);
				leftDoTvw.setText(getString(R.string.confrim_str));
			} else {
				// 审核&&同意扣假 & 转交 & 拒绝扣假
				leftDoTvw.setVisibility(View.VISIBLE);
				middelDoTvw.setVisibility(View.VISIBLE);
				rightDoTvw.setVisibility(View.VISIBLE);
				leftDoTvw.setText(getString(R.string.audit_yes_and_deduct_str));
				middelDoTvw.setText(getString(R.string.audit_and_other_deduct_str));
				rightDoTvw.setText(getString(R.string.audit_no_str));
			}
		} else if (role.equals("2") || role.equals("2,3")){
			// 审核&&同意 & 拒绝扣假
			if (isDeduct){
				leftDoTvw.setVisibility(View.VISIBLE);
				middelDoTvw.setVisibility(View.GONE);
				rightDoTvw.setVisibility(View.GONE);
				oprcut1.setVisibility(View.GONE);
				oprcut2.setVisibility(View.GONE);
				leftDoTvw.setText(getString(R.string.confrim_str));
			} else {
				leftDoTvw.setVisibility(View.VISIBLE);
				middelDoTvw.setVisibility(View.GONE);
				rightDoTvw.setVisibility(View.VISIBLE);
				leftDoTvw.setText(getString(R.string.audit_yes_str));
				rightDoTvw.setText(getString(R.string.audit_no_str));
			}
		} else if (role.equals("3") && !isDeduct){
			// 不显示任何项
			leftDoTvw.setVisibility(View.GONE);
			middelDoTvw.setVisibility(View.GONE);
			rightDoTvw.setVisibility(View.GONE);
		} else if (role.equals("3") && isDeduct){
			// 人事扣假&&确定
			leftDoTvw.setVisibility(View.VISIBLE);
			middelDoTvw.setVisibility(View.GONE);
			rightDoTvw.setVisibility(View.GONE);
			oprcut1.setVisibility(View.GONE);
			oprcut2.setVisibility(View.GONE);
			leftDoTvw.setText(getString(R.string.confrim_str));
		} else if (role.equals("0")){
			leftDoTvw.setVisibility(View.GONE);
			middelDoTvw.setVisibility(View.GONE);
			rightDoTvw.setVisibility(View.GONE);
			oprcut1.setVisibility(View.GONE);
			oprcut2.setVisibility(View.GONE);
		}

	}

	/**
	 * Non-cancelable, so the user cannot dismiss it; a null title or message is simply not set.
	 */
	protected ProgressDialog createProgressDialog(String title, String mess) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		if (title != null)
			progressDialog.setTitle(title);
		progressDialog.setCancelable(false);
		if (mess != null)
			progressDialog.setMessage(mess);
		return progressDialog;
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// The line slides from the old tab's offset to the new one, e.g. page 1 from page 0
			// moves it from 0 to position_two.
			Animation animation = null;
			switch (arg0) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tvTabHistory.setTextColor(resources
							.getColor(R.color.frament_tab_txt_color));
				}
				tvTabDetail.setTextColor(resources
						.getColor(R.color.frament_tab_txt_color_selected));
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(0, position_two, 0, 0);
					tvTabDetail.setTextColor(resources
							.getColor(R.color.frament_tab_txt_color));
				}
				tvTabHistory.setTextColor(resources
						.getColor(R.color.frament_tab_txt_color_selected));
				break;
			}
			// Stored before the animation starts, so the next selection knows which tab it is
			// leaving.
			currIndex = arg0;
			// Without fillAfter the line would jump back to its start once the 300 ms animation
			// ends.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}

	}

	/**
	 * 选项卡
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			if (mPager != null)
				mPager.setCurrentItem(index);
		}
	}
	
	/**
	 * Sends an audit decision with the given action code and maps the server reply to a toast.
	 * code stays 0 on the normal path; -1, -2 and -3 mark local failures.
	 */
	private final class AuditAction extends AsyncTask<Void, Void, Void>{
		private Dialog dialog;
		private int action = -1;
		private byte code = 0;
		private String actionRes = null;
		
		public AuditAction(int action){
			this.action = action;
		}
		
		@Override
		protected void onPreExecute() {
			// Shown before the background work and dismissed first thing in onPostExecute.
			dialog = C.createProgressDialog(AuditDetailActivity.this);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (action != -1){ // 正确操作
				// Reads the detail fragment's list at submit time, so any per-day edits made in
				// the detail tab are what gets sent; there is none before the role reply builds
				// the tabs.
				ArrayList<Audit> detailList = detailFragment == null ? null : ((FragmentAuditDetail)detailFragment).mDataList;
				// A null list, because the tabs are not built yet or the fragment holds none,
				// gives code -2 and no request.
				if (detailList != null){ //明细信息不为null
					try {
						// One object per day row, e.g. two rows give two objects with the same
						// Col_DayOffID; Col_Deduct is 1 or 0 from deductFlag.
						JSONArray ja = new JSONArray();
						int len = detailList.size();
						for (int i = 0; i < len; i ++){
							Audit audit = detailList.get(i);
							JSONObject jobj = new JSONObject();
							jobj.put("Col_ID", audit.detailID);
							jobj.put("Col_DayOffID", leaveInfo.leaveID);
							jobj.put("Col_DeductionDays", audit.day);
							jobj.put("Col_Deduct", audit.deductFlag ? 1 : 0);
							ja.put(i, jobj);
						}
						// The leave ID goes as a string, the rows as one JSON array text, and the
						// action code as given.
						actionRes = impl.doApproval(localInfo.userID, String.valueOf(leaveInfo.leaveID),
								ja.toString(), localInfo.launge, action);
					} catch (Exception e) {
						e.printStackTrace();
						code = -3; // 操作过程中出现异常
					}
				} else {
					code = -2; // 明细信息为null
				}
			} else { // 未知操作
				code = -1;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null){
				dialog.dismiss();
			}
			if (code == 0){
				// A null or blank reply counts as a failed audit.
				if (actionRes == null || "".equals(actionRes.trim())){
					Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_failed_str), Toast.LENGTH_SHORT).show();
				} else {
					// 按返回码提示，部分返回码提示后返回上一页
					int resCode = Integer.parseInt(actionRes);
					switch (resCode) {
					case 0:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_0), Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_1), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 2:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_2), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 3:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_3), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 4:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_4), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 5:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_5), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 6:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_6), Toast.LENGTH_SHORT).show();
						break;
					case 7:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_7), Toast.LENGTH_SHORT).show();
						break;
					case 8:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_8), Toast.LENGTH_SHORT).show();
						break;
					case 9:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_9), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 10:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_10), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 11:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_11), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 12:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_12), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 13:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_13), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 14:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_14), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 15:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_15), Toast.LENGTH_SHORT).show();
						onBackPressed();
						break;
					case 16:
						Toast.makeText(AuditDetailActivity.this, getString(R.string.audit_res_16), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			} else if (code == -1){
				Toast.makeText(AuditDetailActivity.this, 
						getString(R.string.unknow_operation), Toast.LENGTH_SHORT).show();
			} else if (code == -2){
				Toast.makeText(AuditDetailActivity.this, 
						getString(R.string.audit_detail_failed_str), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(AuditDetailActivity.this, 
						getString(R.string.oper_exception_str), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Confirms or skips a deduction; only the confirm path (deducted true) contacts the server or
	 * shows a result.
	 */
	private final class DeductLeaveAction extends AsyncTask<Void, Void, Void>{
		private Dialog dialog;
		// true:提交人事扣假
		// false:不提交
		private boolean deducted = false;
		private String res = null;
		
		public DeductLeaveAction(boolean deducted){
			this.deducted = deducted;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = C.createProgressDialog(AuditDetailActivity.this);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (deducted){ // 人事扣假
				// Same per-day JSON as AuditAction, sent through humanAffairsDeduct with no action
				// code.
				ArrayList<Audit> detailList = detailFragment == null ? null : ((FragmentAuditDetail)detailFragment).mDataList;
				try {
					// With no detail list, res stays null, so onPostExecute only dismisses the
					// dialog.
					if (detailList != null){ //明细信息不为null
						JSONArray ja = new JSONArray();
						int len = detailList.size();
						for (int i = 0; i < len; i ++){
							Audit audit = detailList.get(i);
							JSONObject jobj = new JSONObject();
							jobj.put("Col_ID", audit.detailID);
							jobj.put("Col_DayOffID", leaveInfo.leaveID);
							jobj.put("Col_DeductionDays", audit.day);
							jobj.put("Col_Deduct", audit.deductFlag ? 1 : 0);
							ja.put(i, jobj);
						}
						res = impl.humanAffairsDeduct(localInfo.userID, String.valueOf(leaveInfo.leaveID),
								ja.toString(), localInfo.launge);
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null){
				dialog.dismiss();
			}
			if (deducted){
				if (res != null){
					// Only the reply "1" counts as success and leaves the page; any other non-null
					// reply shows the failure toast.
					if (res.equals("1")){
						Toast.makeText(AuditDetailActivity.this, 
								getString(R.string.audit_success_str), Toast.LENGTH_SHORT).show();
						onBackPressed();
					} else {
						Toast.makeText(AuditDetailActivity.this, 
								getString(R.string.audit_failed_str), Toast.LENGTH_SHORT).show();
					} 
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Returns result code 60 with is_deduct to the caller and finishes; the submit tasks also
		// leave this way after a success.
		Intent mIntent = new Intent(AuditDetailActivity.this,
				AuditMainActivity.class);
		mIntent.putExtra("is_deduct", isDeduct);
		setResult(60, mIntent);
		finish();
	}

	/**
	 * Unlike createProgressDialog(String, String), this takes no title or message and returns C's
	 * dialog as given.
	 */
	protected Dialog createProgressDialog() {
		return C.createProgressDialog(this);
	}
}
