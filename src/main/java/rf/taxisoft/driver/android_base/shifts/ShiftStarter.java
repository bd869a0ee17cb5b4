/*
 * Creates one planned shift per selected service, strictly one request after another, then either
 * reports the plans as saved or starts the workday at once. submit stores its inputs in fields and
 * calls createPlans at index 0. Each successful POST records the returned plan id in savedPlanIds
 * and moves on to the next index. retry reuses the stored window: it first checks the current
 * workday, then marks existing matching plans as saved so that createPlans skips them. A start
 * rejected with WORKDAY_NOT_CONFIRMED confirms each saved plan in turn and tries the start once
 * more; finish clears state, while fail keeps it for retry.
 */
package rf.taxisoft.driver.android_base.shifts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.trips.TripData;

 public final class ShiftStarter {
  public interface Done {
   void done(boolean started);
   void failed(String message);
  }

  private final ShiftsApi api;
  /**
   * Maps service id to its plan id; insertion order decides the order of plan ids that createPlans
   * hands to startSelected.
   */
  private final Map<Integer,Integer> savedPlanIds = new LinkedHashMap<>();
  private final Map<Integer,JSONObject> settings = new LinkedHashMap<>();
  private List<Integer> ids = new ArrayList<>();
  private long start, end;
  private String zone = TimeZone.getDefault().getID();
  /**
   * attempted is set by submit and cleared only by finish, so it stays true after a failure.
   */
  private boolean now, attempted;
  private ShiftGoal goal;
  private Done done;

  public ShiftStarter(ShiftsApi api){this.api=api;}
  public ShiftStarter goal(ShiftGoal value){goal=value; return this;}
  public boolean attempted(){return attempted;}
  public int savedCount(){return savedPlanIds.size();}

  /**
   * Clears saved plan ids, so every submit plans all services again; retry depends on the ids,
   * window and immediate flag stored here.
   */
  public void submit(List<Integer> services, Map<Integer,JSONObject> options, long startMs, long endMs, TimeZone tz, boolean immediate, Done completion){
   ids = new ArrayList<>(services);
   settings.clear();
   settings.putAll(options);
   start = startMs;
   end = endMs;
   now = immediate;
   zone = tz.getID();
   done = completion;
   savedPlanIds.clear();
   attempted = true;
   createPlans(0);
  }

  /**
   * Goes straight to the start action with the given plans and skips plan creation.
   */
  public void startPlanned(List<Integer> services, List<Integer> plans, double hours, Done completion){
   done = completion;
   startSelected(services, plans, hours, false);
  }

  public void retry(){
   api.request("GET", "/api/workday/current", null, new ShiftsApi.Callback() {
    public void onSuccess(JSONObject response) {
     JSONObject day = TripData.data(response).optJSONObject("workday");
     int status = day == null ? 0 : day.optInt("status");
     // For an immediate start, a current workday with status 1 or 2 counts as started, so nothing
     // is re-sent.
     if (now && (status == 1 || status == 2)) {
      finish(true);
      return;
     }
     api.request("GET", "/api/workday/planned?limit=1000", null, new ShiftsApi.Callback() {
      public void onSuccess(JSONObject value) {
       JSONArray rows = TripData.data(value).optJSONArray("items");
       for (int i = 0; rows != null && i < rows.length(); i++) {
        JSONObject row = rows.optJSONObject(i);
        if (row == null) continue;
        int service = row.optInt("worker_service_id");
        String planStatus = row.optString("status");
        // A row counts only for a selected service whose start and end both lie within one second
        // of the stored window and whose status is not CANCELLED or IGNORED; for example, 999 ms
        // off matches but 1000 ms does not.
        if (ids.contains(service)
         && Math.abs(TripData.timestamp(row.opt("expected_start_at")) - start) < 1000
         && Math.abs(TripData.timestamp(row.opt("expected_end_at")) - end) < 1000
         && !planStatus.equals("CANCELLED") && !planStatus.equals("IGNORED")) {
         savedPlanIds.put(service, row.optInt("id"));
        }
       }
       // Restarts at index 0; services matched above are skipped by the containsKey check.
       createPlans(0);
      }
      public void onError(String message) { fail(message); }
     });
    }
    public void onError(String message) { fail(message); }
   });
  }

  /**
   * Missing or JSON-null values give the fallback. Any non-Boolean value is true unless its text
   * is "false" in any case or exactly "0", so "no" counts as true.
   */
  private static boolean bool(JSONObject object, String key, boolean fallback) {
   Object value = object == null ? null : object.opt(key);
   if (value == null || value == JSONObject.NULL) return fallback;
   return value instanceof Boolean ? (Boolean)value : !"false".equalsIgnoreCase(value.toString()) && !"0".equals(value.toString());
  }

  private void createPlans(final int index) {
   // After the last service, an immediate start sends every selected service with the saved plan
   // ids and the window in hours (9:00 to 17:30 gives 8.5). Otherwise it reports done(false) with
   // the plans saved but not started.
   if (index >= ids.size()) {
    if (now) startSelected(ids, new ArrayList<>(savedPlanIds.values()), (end - start) / 3600000.0, false);
    else finish(false);
    return;
   }
   final int id = ids.get(index);
   JSONObject option = settings.get(id);
   // A service with planned shifts disabled fails the whole run. The exception is an immediate
   // start for which ShiftRules says no plan is needed; then the service is skipped without a
   // plan.
   if (!bool(option, "planned_shifts_enabled", true)) {
    String type = option == null ? "PART" : option.optString("workday_type", "PART");
    if (!now || ShiftRules.requiresPlanForStart(type, bool(option, "workday_requires_planned_shift", false))) {
     fail("PLANNED_SHIFTS_DISABLED: ");
    } else {
     createPlans(index + 1);
    }
    return;
   }
   // A service already matched by retry gets no second plan.
   if (savedPlanIds.containsKey(id)) {
    createPlans(index + 1);
    return;
   }
   JSONObject body = new JSONObject();
   try { body.put("worker_service_id", id).put("expected_start_at", utc(start)).put("expected_end_at", utc(end)).put("timezone", zone); }
   catch (Exception e) { fail(""); return; }
   api.request("POST", "/api/workday/planned", body, new ShiftsApi.Callback() {
    public void onSuccess(JSONObject response) {
     JSONObject planned = TripData.data(response).optJSONObject("planned");
     // A missing planned object or an id of 0 or less counts as failure; earlier saved ids stay
     // for retry.
     if (planned == null || planned.optInt("id") <= 0) fail("PLANNED_RESPONSE_INCOMPLETE: ");
     else {
      savedPlanIds.put(id, planned.optInt("id"));
      createPlans(index + 1);
     }
    }
    public void onError(String message) { fail(message); }
   });
  }

  private void startSelected(final List<Integer> services, final List<Integer> plans, final double hours, final boolean retried) {
   JSONObject body = new JSONObject();
   try {
    body.put("action", "start").put("worker_service_ids", new JSONArray(services)).put("planned_duration_hours", hours);
    if (goal != null && goal.isSet()) goal.put(body);
   } catch (Exception e) { fail(""); return; }
   ShiftNotices.expect("start");
   api.request("POST", "/api/workday/action", body, new ShiftsApi.Callback() {
    public void onSuccess(JSONObject ignored) { finish(true); }
    public void onError(String message) {
     // The retried flag limits the confirm-and-start fallback to a single pass, and it needs at
     // least one plan id; any other error is reported as is.
     if (!retried && message.contains("WORKDAY_NOT_CONFIRMED") && !plans.isEmpty()) confirmThenStart(services, plans, hours, 0);
     else fail(message);
    }
   });
  }

  /**
   * Confirms plans by index, one request at a time; the first error stops the chain before the
   * start is repeated.
   */
  private void confirmThenStart(final List<Integer> services, final List<Integer> plans, final double hours, final int index) {
   if (index >= plans.size()) {
    startSelected(services, plans, hours, true);
    return;
   }
   api.request("POST", "/api/workday/planned/" + plans.get(index) + "/confirm", new JSONObject(), new ShiftsApi.Callback() {
    public void onSuccess(JSONObject response) { confirmThenStart(services, plans, hours, index + 1); }
    public void onError(String message) { fail(message); }
   });
  }

  private void finish(boolean started) {
   attempted = false;
   savedPlanIds.clear();
   if (done != null) done.done(started);
  }

  private void fail(String message) {
   if (done != null) done.failed(message);
  }

  /**
   * Formats epoch milliseconds as UTC ISO-8601 with milliseconds, so 0 becomes
   * 1970-01-01T00:00:00.000Z; a new formatter per call means no instance is shared.
   */
  static String utc(long t) {
   SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
   f.setTimeZone(TimeZone.getTimeZone("UTC"));
   return f.format(new Date(t));
  }
 }
