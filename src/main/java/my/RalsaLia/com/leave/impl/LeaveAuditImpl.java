/*
 * Makes the leave web calls over SOAP through ksoap2 and turns their JSON text replies into model
 * objects. Every public method goes through call, which adds the stored credentials and language,
 * builds the service address and returns the reply as text. callArray and callRes parse that text
 * as a JSON array or a result object, and objects fills model classes from it by reflection.
 * Server, port and language live in one shared instance that getInstance updates. Every method
 * blocks on the network, and most turn failures into null.
 */
package my.RalsaLia.com.leave.impl;

import android.content.Context;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.ReadLoaclStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.Audit;
import my.RalsaLia.com.leave.model.AuditHistory;
import my.RalsaLia.com.leave.model.AuditLeaveInfo;
import my.RalsaLia.com.leave.model.Leave;
import my.RalsaLia.com.leave.model.LeaveRecodDetail;
import my.RalsaLia.com.leave.model.LeaveRecord;
import my.RalsaLia.com.leave.model.RequestLeaveRes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The leave web calls: one SOAP method per interface method, named as the method in PascalCase,
 * each also sending userID, password and langVersion. Replies are JSON text in the string result.
 * Every method blocks, so callers run it off the main thread; any failure gives null (or the
 * documented error value).
 */
public class LeaveAuditImpl implements ILeaveAudit {
	/**
	 * Each SOAP action is this namespace followed by the method name.
	 */
	private static final String NAMESPACE = "http://www.itimex.com/";
	private static final String WS_NAME = "/WebService/Service.asmx";
	/**
	 * The transport's timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30 * 1000;
	private static LeaveAuditImpl instance = null;

	private Context context;
	/**
	 * launge is the langVersion sent when a caller does not pass its own.
	 */
	private String url, port, launge;

	private LeaveAuditImpl() {
	}

	/**
	 * One shared instance; each call takes the server, port and language given, since they change
	 * when the phone is registered again.
	 */
	public static synchronized LeaveAuditImpl getInstance(Context ctx, String url, String port, String launge) {
		// Synchronized so that two threads cannot create two instances. Each call overwrites the
		// settings that every earlier caller also uses.
		if (instance == null)
			instance = new LeaveAuditImpl();
		// The application context is kept instead of the caller's, so the shared instance does not
		// hold on to an activity.
		instance.context = ctx.getApplicationContext();
		instance.url = url;
		instance.port = port;
		instance.launge = launge;
		return instance;
	}

	/**
	 * Sends method with the given name/value pairs and returns the result text, or null.
	 */
	private String call(String method, Object... props) {
		try {
			SoapObject request = new SoapObject(NAMESPACE, method);
			ArrayList<String> names = new ArrayList<String>();
			// props alternate name and value. The names must be Strings and the count must be
			// even, or the cast or props[i + 1] fails, and the catch then returns null.
			for (int i = 0; i < props.length; i += 2) {
				names.add((String) props[i]);
				request.addProperty((String) props[i], props[i + 1]);
			}
			LocalInfo info = ReadLoaclStore.readDnsPort(context);
			// A userID passed by the caller wins; otherwise the stored one is sent. The stored
			// password is always added. langVersion works the same way as userID, falling back to
			// launge.
			if (!names.contains("userID"))
				request.addProperty("userID", info.userID);
			request.addProperty("password", info.password);
			if (!names.contains("langVersion"))
				request.addProperty("langVersion", launge);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet makes ksoap2 write the request in the form ASP.NET services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			String address = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + port + WS_NAME;
			new HttpTransportSE(address, TIMEOUT).call(NAMESPACE + method, envelope);
			Object res = envelope.getResponse();
			return res == null ? null : res.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private JSONArray callArray(String method, Object... props) {
		try {
			String res = call(method, props);
			// Text that is not a JSON array throws, and that also gives null.
			return res == null ? null : new JSONArray(res);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private RequestLeaveRes callRes(String method, Object... props) {
		try {
			String res = call(method, props);
			if (res == null)
				return null;
			JSONObject o = new JSONObject(res);
			// optInt gives 0 for a missing key, so a reply without "res" yields a res of 0.
			return new RequestLeaveRes(o.optInt("res"), o.optInt("sendEmail"), o.optInt("otherMes"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the reply's keys into the public String, int and boolean fields of the same name.
	 */
	private static <T> T fill(T target, JSONObject o) throws IllegalAccessException {
		// getFields returns the public fields, inherited ones included. Keys absent from the reply
		// and fields of other types are left as the constructor set them.
		for (Field f : target.getClass().getFields()) {
			if (!o.has(f.getName()))
				continue;
			if (f.getType() == String.class)
				f.set(target, o.optString(f.getName()));
			else if (f.getType() == int.class)
				f.setInt(target, o.optInt(f.getName()));
			else if (f.getType() == boolean.class)
				f.setBoolean(target, o.optBoolean(f.getName()));
		}
		return target;
	}

	@Override
	public HashMap<Integer, String> getLeaveTypes() {
		JSONArray ja = callArray("GetLeaveTypes");
		if (ja == null)
			return null;
		// A LinkedHashMap keeps the reply's order for display. A repeated id keeps its first
		// position but takes the last name.
		HashMap<Integer, String> types = new LinkedHashMap<Integer, String>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject o = ja.optJSONObject(i);
			types.put(o.optInt("id"), o.optString("name"));
		}
		return types;
	}

	@Override
	public String getStaffLevel(String userID) {
		// The reply text is returned unparsed, or null.
		return call("GetStaffLevel", "userID", userID);
	}

	@Override
	public RequestLeaveRes requestLeave(String userID, String userDepart, String startTimeStr, String endTimeStr,
			String leaveTypeId, String reason) {
		// The parameter names must match the service's: beginTime and endTime carry the start and
		// end strings.
		return callRes("RequestLeave", "userID", userID, "userDepart", userDepart, "beginTime", startTimeStr,
				"endTime", endTimeStr, "leaveTypeID", leaveTypeId, "reason", reason);
	}

	/**
	 * details is JSON; action 2 approves and deducts, 5 approves and forwards, 3 rejects. The reply
	 * is a result code in digits.
	 */
	@Override
	public String doApproval(String userID, String leaveID, String details, String langVersion, int action) {
		// action is sent as a number, and the langVersion passed here replaces launge.
		return call("DoApproval", "userID", userID, "leaveID", leaveID, "details", details, "langVersion", langVersion,
				"action", action);
	}

	/**
	 * details is JSON; "1" means done.
	 */
	@Override
	public String humanAffairsDeduct(String userID, String leaveID, String details, String langVersion) {
		return call("HumanAffairsDeduct", "userID", userID, "leaveID", leaveID, "details", details, "langVersion",
				langVersion);
	}

	/**
	 * The balance is the one of searchDate's year.
	 */
	@Override
	public String getEmployeeSurplusLeaveRecord(String userID, int leaveTypeId, String searchDate) {
		return call("GetEmployeeSurplusLeaveRecord", "userID", userID, "leaveTypeID", leaveTypeId, "searchDate",
				searchDate);
	}

	@Override
	public String getEmployeeRole2(String userID) {
		return call("GetEmployeeRole2", "userID", userID);
	}

	@Override
	public String getEmployeeRole(String userID, String applicantID) {
		return call("GetEmployeeRole", "userID", userID, "applicantID", applicantID);
	}

	@Override
	public ArrayList<LeaveRecodDetail> getPaibanList(String userID, String start, String end, String paibanID,
			int startHour, String type) {
		// startHour is sent as a number and type as text.
		JSONArray ja = callArray("GetPaibanList", "userID", userID, "beginTime", start, "endTime", end, "paibanID",
				paibanID, "startHour", startHour, "type", type);
		if (ja == null)
			return null;
		ArrayList<LeaveRecodDetail> list = new ArrayList<LeaveRecodDetail>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject o = ja.optJSONObject(i);
			// Each row's position in the reply becomes its first constructor value.
			list.add(new LeaveRecodDetail(i, o.optString("date"), o.optString("paiban"), o.optString("day"),
					o.optString("type"), o.optInt("typeFlag")));
		}
		return list;
	}

	@Override
	public ArrayList<AuditLeaveInfo> getPendingApprovalList(String userID, boolean isPass) {
		// isPass is sent as the text "true" or "false".
		return objects(AuditLeaveInfo.class, "GetPendingApprovalList", "userID", userID, "isPass",
				String.valueOf(isPass));
	}

	/**
	 * 1 cancelled, 0 refused, -1 no usable reply.
	 */
	@Override
	public int cancelRequestLeave(int leaveId) {
		try {
			// A null reply or non-numeric text throws, so both give -1. Surrounding whitespace is
			// trimmed first.
			return Integer.parseInt(call("CancelRequestLeave", "leaveID", leaveId).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Each row's deduct text follows its flag and position is its index.
	 */
	@Override
	public ArrayList<Audit> getEmployeeLeaveRecordDetails(int leaveId, String langVersion) {
		JSONArray ja = callArray("GetEmployeeLeaveRecordDetails", "leaveID", leaveId, "langVersion", langVersion);
		if (ja == null)
			return null;
		ArrayList<Audit> list = new ArrayList<Audit>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject o = ja.optJSONObject(i);
			boolean deduct = o.optBoolean("deductFlag");
			// The deduct text is a localized string chosen by deductFlag, read through the stored
			// application context.
			Audit audit = new Audit(o.optString("detailID"), o.optString("date"), o.optString("paiban"),
					o.optString("day"), context.getString(deduct ? R.string.deduct_str : R.string.dis_deduct_str),
					deduct, o.optString("typeStr"), o.optInt("typeFlag"));
			audit.position = i;
			list.add(audit);
		}
		return list;
	}

	/**
	 * The reply's array as objects of type, each filled from its JSON object; null on any failure.
	 */
	private <T> ArrayList<T> objects(Class<T> type, String method, Object... props) {
		try {
			JSONArray ja = callArray(method, props);
			if (ja == null)
				return null;
			ArrayList<T> list = new ArrayList<T>();
			for (int i = 0; i < ja.length(); i++)
				list.add(fill(type.newInstance(), ja.getJSONObject(i)));
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The leaves starting between beginTime and endTime.
	 */
	@Override
	public ArrayList<AuditHistory> getLeaveHistory(String userID, String beginTime, String endTime, String langVersion) {
		// Each Leave in the reply is wrapped as an AuditHistory. A failed call stays null.
		return histories(objects(Leave.class, "GetLeaveHistory", "userID", userID, "beginTime", beginTime, "endTime",
				endTime, "langVersion", langVersion));
	}

	@Override
	public ArrayList<LeaveRecord> getTopNLeaveHistory(String userID, String year, int topN) {
		// The year goes as the text searchYear and topN as a number, and each Leave is wrapped as
		// a LeaveRecord.
		ArrayList<Leave> leaves = objects(Leave.class, "GetTopNLeaveHistory", "userID", userID, "searchYear", year,
				"topN", topN);
		if (leaves == null)
			return null;
		ArrayList<LeaveRecord> list = new ArrayList<LeaveRecord>();
		for (Leave leave : leaves)
			list.add(new LeaveRecord(leave));
		return list;
	}

	@Override
	public ArrayList<AuditHistory> getDeductHistory(String userID, String beginTime, String endTime, String langVersion) {
		return histories(objects(Leave.class, "GetDeductHistory", "userID", userID, "beginTime", beginTime, "endTime",
				endTime, "langVersion", langVersion));
	}

	/**
	 * null passes straight through, so callers see failure as null and an empty reply as an empty
	 * list.
	 */
	private static ArrayList<AuditHistory> histories(ArrayList<Leave> leaves) {
		if (leaves == null)
			return null;
		ArrayList<AuditHistory> list = new ArrayList<AuditHistory>();
		for (Leave leave : leaves)
			list.add(new AuditHistory(leave));
		return list;
	}

	@Override
	public RequestLeaveRes sendEmailToApprover(int leaveId, String userID, String langVersion) {
		// Parsed like requestLeave: a res code plus the sendEmail and otherMes values, each 0 when
		// missing.
		return callRes("SendEmailToApprover", "leaveID", leaveId, "userID", userID, "langVersion", langVersion);
	}
}
