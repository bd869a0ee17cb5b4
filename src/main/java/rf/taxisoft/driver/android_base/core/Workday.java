/*
 * Tracks the driver's current shift. It holds the latest server snapshot, reports its status, id
 * and elapsed work and pause seconds, and sends start, pause, resume and end actions. Snapshots
 * arrive as replies to a current-workday request, as replies to an action, or as push
 * notifications. Each of these goes through tryUpdate, which replaces the stored info, clears the
 * pending action, raises the change event and persists to SharedPreferences. When the core reports
 * the authorized-online state, the persisted snapshot is loaded first and then a fresh one is
 * requested from the server.
 */
package rf.taxisoft.driver.android_base.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.joda.time.DateTime;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.commands.CurrentWorkdayChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.CurrentWorkdayRequest;
import rf.taxisoft.driver.android_base.core.net.commands.WorkdayActionRequest;
import rf.taxisoft.driver.android_base.core.net.commands.WorkdayResponse;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.ArrayUtils;
import rf.taxisoft.driver.android_base.core.utils.MathUtils;
import rf.taxisoft.driver.android_base.core.utils.StateChangedArg;

public class Workday {
    private static final Logger logger = Logger.getForCurrentClass();

    // Константы для SharedPreferences
    private static final String PREFS_NAME = "WorkdayPrefs";
    /**
     * saveWorkdayToPrefs writes each WorkdayInfo field under these keys and loadWorkdayFromPrefs
     * reads them back. The id and status keys must both exist for a load to happen.
     */
    private static final String KEY_WORKDAY_ID = "workday_id";
    private static final String KEY_WORKDAY_STATUS = "workday_status";
    private static final String KEY_WORKDAY_START = "workday_start";
    private static final String KEY_WORKDAY_PAUSE_TIME = "workday_pause_time";
    private static final String KEY_WORKDAY_PAUSE_START = "workday_pause_start";

    private final TaxiCore _core;
    /**
     * Raised when the stored info or the pending action changes; listeners reach it through
     * onChanged.
     */
    private final Event<Void> _changedEvent = new Event<Void>(true);
    /**
     * Null until a snapshot arrives from the server or from prefs. Until then the accessors fall
     * back to CREATE status, id 0 and null durations.
     */
    private WorkdayInfo _workdayInfo;
    /**
     * Holds an action that has been sent but not yet followed by a snapshot. action() sets it
     * before the request goes out, and tryUpdate resets it to null.
     */
    private Objects.WorkdayAction _action;

    /**
     * Value snapshot of one workday. Optional fields stay null when absent, so saving can remove
     * their keys and the durations can return null.
     */
    private static final class WorkdayInfo {
        private int _id;
        private Objects.WorkdayStatus _status;
        private DateTime _start;
        private Double _pauseTime;
        private DateTime _pauseStart;

        public WorkdayInfo() {
        }

        /**
         * Server start and pause-start times are in seconds and are converted to milliseconds.
         * Fields whose has-flag is false stay null.
         */
        public WorkdayInfo(final Objects.Workday value) {
            _id = value.getId();
            _status = value.getStatus();

            if (value.hasStart()) {
                _start = new DateTime(new Date(value.getStart() * 1000L));
            }

            if (value.hasPauseTime()) {
                _pauseTime = value.getPauseTime();
            }

            if (value.hasPauseStart()) {
                _pauseStart = new DateTime(new Date(value.getPauseStart() * 1000L));
            }
        }

        /**
         * Compares all five fields, with a null DateTime equal only to null. loadWorkdayFromPrefs
         * relies on this to skip raising the change event when nothing differs.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WorkdayInfo)) return false;

            WorkdayInfo wi = (WorkdayInfo) o;

            if (_id != wi._id) return false;
            if (_status != wi._status) return false;
            if (_start != null ? !_start.equals(wi._start) : wi._start != null) return false;
            if (!MathUtils.DoubleEquals(_pauseTime, wi._pauseTime)) return false;
            //noinspection RedundantIfStatement
            if (_pauseStart != null ? !_pauseStart.equals(wi._pauseStart) : wi._pauseStart != null) return false;

            return true;
        }

        /**
         * Combines the same fields as equals with the usual 31 multiplier. _status is dereferenced
         * directly, so it must be set before hashing.
         */
        @Override
		public int hashCode() {
            int result = _id;

            result = 31 * result + _status.hashCode();
            result = 31 * result + (_start != null ? _start.hashCode() : 0);
            result = 31 * result + (_pauseTime != null ? _pauseTime.hashCode() : 0);
            result = 31 * result + (_pauseStart != null ? _pauseStart.hashCode() : 0);

            return result;
        }
    }

    /**
     * Subscribes to core state changes. Every event whose current state is STATE_AUTHORIZED_ONLINE
     * triggers a reload, not only the first one.
     */
    Workday(final TaxiCore core) {
        _core = core;

        core.getOnStateChangedEvent().Next(new TaskRunnable<TaskResult<StateChangedArg>, Void>() {
            @Override
            protected Void run(TaskResult<StateChangedArg> parameter) throws Exception {

                if (parameter.getResult().getCurrent() == TaxiCore.STATE_AUTHORIZED_ONLINE) {

                    // The saved snapshot is applied synchronously, so status() is meaningful
                    // before the asynchronous server reply replaces it.
                    loadWorkdayFromPrefs();
                    // reload the saved workday, then refresh it from the server
                    Workday.this.update();
                }

                return null;
            }
        });
    }

    /**
     * Event, raised after workday data changed. may be raised even after workday refresh(), even if workday info remains the same
     */
    public ITask<Void> onChanged() {
        return _changedEvent;
    }

    /**
     * Last workday related action, sent to server
     */

    public Objects.WorkdayAction currentAction() {
        return _action;
    }

    /**
     * Reports CREATE when there is no snapshot, though action() still refuses to act until a
     * snapshot exists.
     */
    public Objects.WorkdayStatus status() {
        if (_workdayInfo == null) {
            return Objects.WorkdayStatus.CREATE;
        }

        return _workdayInfo._status;
    }

    public int id() {
        return _workdayInfo == null ? 0 : _workdayInfo._id;
    }

    /**
     * Counts wall time since the start whatever the status, so pauses are included. A start 90 000
     * ms ago gives 90.0. The result is clamped at 0 if the device clock is behind the start time.
     */
    public Double worksDuration() {
        if (_workdayInfo == null || _workdayInfo._start == null) {
            return null;
        }

        long worksMs = Math.max(0, DateTime.now().getMillis() - _workdayInfo._start.getMillis());

        return worksMs / 1000.0;
    }

    public Double pauseDuration() {
        // && binds tighter than ||, so this returns null only when there is no snapshot or when
        // neither pause field is set.
        if (_workdayInfo == null || _workdayInfo._pauseTime == null && _workdayInfo._pauseStart == null) {
            return null;
        }

        // Adds the accumulated pause seconds to the running pause. For example, a pauseTime of 300
        // and a pause started 60 s ago give 360.0.
        Double result = 0.0;
        if (_workdayInfo._pauseTime != null) {
            result += _workdayInfo._pauseTime;
        }
        if (_workdayInfo._pauseStart != null) {
            // Seconds since the pause began, clamped at 0. With no running pause only the
            // accumulated pause time is returned.
            long pauseMs = Math.max(0, DateTime.now().getMillis() - _workdayInfo._pauseStart.getMillis());

            result += pauseMs / 1000.0;
        }

        return result;
    }

    /**
     * A pushed workday is applied exactly like a request reply.
     */
    void processNotification(final CurrentWorkdayChangedNotification value) {
        tryUpdate(value.workday());
    }

    /**
     * Allowed from CREATE or ENDED, so a new shift can follow an ended one.
     */
    public ITask<Void> startWorkday() {
        return action(Objects.WorkdayAction.ACTION_START,
                Objects.WorkdayStatus.CREATE,
                Objects.WorkdayStatus.ENDED);
    }

    /**
     * Only allowed while the shift is WORKS.
     */
    public ITask<Void> pauseWorkday() {
        return action(Objects.WorkdayAction.ACTION_PAUSE, Objects.WorkdayStatus.WORKS);
    }

    /**
     * Only allowed while the shift is PAUSE.
     */
    public ITask<Void> continueWorkday() {
        return action(Objects.WorkdayAction.ACTION_UNPAUSE, Objects.WorkdayStatus.PAUSE);
    }

    /**
     * Ends the shift from either WORKS or PAUSE.
     */
    public ITask<Void> endWorkday() {
        return action(Objects.WorkdayAction.ACTION_END,
                Objects.WorkdayStatus.WORKS,
                Objects.WorkdayStatus.PAUSE);
    }

    /**
     * Runs asynchronously. It checks that a snapshot exists and that its status is in
     * supportedStates, marks the action as pending, raises the change event and then sends the
     * request. The returned task finishes with the result of that request chain, or fails with
     * IllegalStateException or the server error.
     */
    private ITask<Void> action(final Objects.WorkdayAction action, final Objects.WorkdayStatus... supportedStates) {
        return TaskFactory.RunAsync(new TaskRunnable<Void, Void>() {
            @Override
            protected Void run(Void parameter) throws Exception {
                // A refresh is requested so that a later attempt can succeed, but this attempt
                // still fails.
                if (_workdayInfo == null) {
                    //попытка выполнить действие не имея информации о смене
                    Workday.this.update();
                    throw new IllegalStateException("Workday not available");
                }

                // A status outside supportedStates fails before anything is sent.
                if (!ArrayUtils.containt(supportedStates, _workdayInfo._status)) {
                    throw new IllegalStateException("Unsupported state");
                }

                // Set before raising the event so that listeners handling it already see the
                // pending action.
                _action = action;
                _changedEvent.raise(null);

                // Captures the id of the shift as it was when validated; the request targets that
                // shift.
                int workdayId = _workdayInfo._id;

                //noinspection unchecked
                setResultFromTask(_core.send(new WorkdayActionRequest(workdayId, action)).Next(new TaskRunnable<TaskResult<WorkdayResponse>, Void>() {
                    @Override
                    protected Void run(TaskResult<WorkdayResponse> parameter) throws Exception {

                        // On failure the error is posted under the action's title string and
                        // propagated to the returned task. _action keeps its value until the next
                        // snapshot arrives.
                        if (!parameter.isComplete()) {
                            _core.postError(actionTitle(action), parameter.getException());

                            return setError(parameter.getException());
                        }

                        // The reply carries the updated workday, which is applied like any other
                        // snapshot and so also clears _action.
                        tryUpdate(parameter.getResult().workday());
                        return null;
                    }
                }));

                return null;
            }
        });
    }

    /**
     * Maps the action to an error-title resource. ACTION_END and any unlisted value share the end
     * title.
     */
    private static int actionTitle(final Objects.WorkdayAction action) {
        switch (action) {
            case ACTION_START:
                return R.string.error_action_shift_start;
            case ACTION_PAUSE:
                return R.string.error_action_shift_pause;
            case ACTION_UNPAUSE:
                return R.string.error_action_shift_resume;
            case ACTION_END:
            default:
                return R.string.error_action_shift_end;
        }
    }

    /**
     * Returns immediately; the new data arrives later through onChanged.
     */
    public void refresh() {
        update();
    }

    /**
     * Nothing waits on this request, so a failure goes to the background error channel instead of
     * failing a task.
     */
    private void update() {
        //noinspection unchecked
        _core.send(new CurrentWorkdayRequest()).Next(new TaskRunnable<TaskResult<WorkdayResponse>, Void>() {
            @Override
            protected Void run(TaskResult<WorkdayResponse> parameter) throws Exception {

                if (parameter.isComplete()) {
                    tryUpdate(parameter.getResult().workday());
                } else {
                    _core.postBackgroundError(R.string.error_action_shift_load,
                            parameter.getException());
                }

                return null;
            }
        });
    }

    /**
     * Applies a server snapshot: it replaces the stored info, clears the pending action, raises
     * the change event and persists the result.
     */
    private void tryUpdate(Objects.Workday workday) {
        WorkdayInfo newState = new WorkdayInfo(workday);

        if (newState == _workdayInfo && _action == null) {
            return;
        }

        _workdayInfo = newState;
        _action = null;
        _changedEvent.raise(null);

        // Сохранение данных смены в SharedPreferences
        saveWorkdayToPrefs();
    }

    /**
     * Сохранение данных смены в SharedPreferences
     */
    private void saveWorkdayToPrefs() {
        // Absent optional fields have their keys removed, so a value from an earlier shift cannot
        // be loaded back with a newer one.
        if (_workdayInfo == null) {
            logger.debug("Cannot save workday info - _workdayInfo is null");
            return;
        }

        try {
            Context context = _core.getContext();
            if (context == null) {
                logger.error("Cannot save workday info - context is null");
                return;
            }

            logger.debug("Saving workday info - id: %d, status: %s",
                    _workdayInfo._id, _workdayInfo._status);

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(KEY_WORKDAY_ID, _workdayInfo._id);
            // Status is stored as its protobuf number and read back with
            // WorkdayStatus.valueOf(int).
            editor.putInt(KEY_WORKDAY_STATUS, _workdayInfo._status.getNumber());

            if (_workdayInfo._start != null) {
                editor.putLong(KEY_WORKDAY_START, _workdayInfo._start.getMillis());
                logger.debug("Saved workday start time: %s", _workdayInfo._start);
            } else {
                editor.remove(KEY_WORKDAY_START);
                logger.debug("No start time to save");
            }

            if (_workdayInfo._pauseTime != null) {
                // Stored as a float, so precision beyond float is lost; a double of 0.1 comes back
                // as about 0.10000000149.
                editor.putFloat(KEY_WORKDAY_PAUSE_TIME, _workdayInfo._pauseTime.floatValue());
                logger.debug("Saved pause time: %f", _workdayInfo._pauseTime);
            } else {
                editor.remove(KEY_WORKDAY_PAUSE_TIME);
                logger.debug("No pause time to save");
            }

            if (_workdayInfo._pauseStart != null) {
                editor.putLong(KEY_WORKDAY_PAUSE_START, _workdayInfo._pauseStart.getMillis());
                logger.debug("Saved pause start time: %s", _workdayInfo._pauseStart);
            } else {
                editor.remove(KEY_WORKDAY_PAUSE_START);
                logger.debug("No pause start time to save");
            }

            // commit() writes synchronously and reports success; the result is only logged.
            boolean success = editor.commit();
            logger.debug("Workday info save result: %b", success);
        } catch (Exception e) {
            logger.error(e, "Error saving workday info to SharedPreferences");
        }
    }

    /**
     * Загрузка данных смены из SharedPreferences
     */
    private void loadWorkdayFromPrefs() {
        try {
            Context context = _core.getContext();
            if (context == null) {
                logger.error("Cannot load workday info - context is null");
                return;
            }

            logger.debug("Loading workday info from SharedPreferences");

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Both id and status must be present. Otherwise nothing is loaded and _workdayInfo
            // keeps its current value.
            if (!prefs.contains(KEY_WORKDAY_ID) || !prefs.contains(KEY_WORKDAY_STATUS)) {
                logger.debug("No saved workday info found");
                return;
            }
            int workdayId = prefs.getInt(KEY_WORKDAY_ID, 0);
            int statusValue = prefs.getInt(KEY_WORKDAY_STATUS, 0);
            // For an unknown number, valueOf returns null, which aborts the load below.
            Objects.WorkdayStatus status = Objects.WorkdayStatus.valueOf(statusValue);

            if (status == null) {
                logger.error("Invalid workday status value: %d", statusValue);
                return;
            }

            logger.debug("Loading workday info - id: %d, status: %s", workdayId, status);

            WorkdayInfo workdayInfo = new WorkdayInfo();
            workdayInfo._id = workdayId;
            workdayInfo._status = status;

            // Each optional field stays null when its key is absent, mirroring the removals in
            // saveWorkdayToPrefs. The 0 defaults are never used because of the contains checks.
            if (prefs.contains(KEY_WORKDAY_START)) {
                long startTime = prefs.getLong(KEY_WORKDAY_START, 0);
                workdayInfo._start = new DateTime(startTime);
                logger.debug("Loaded start time: %s", workdayInfo._start);
            }

            if (prefs.contains(KEY_WORKDAY_PAUSE_TIME)) {
                float pauseTime = prefs.getFloat(KEY_WORKDAY_PAUSE_TIME, 0);
                workdayInfo._pauseTime = (double) pauseTime;
                logger.debug("Loaded pause time: %f", workdayInfo._pauseTime);
            }

            if (prefs.contains(KEY_WORKDAY_PAUSE_START)) {
                long pauseStart = prefs.getLong(KEY_WORKDAY_PAUSE_START, 0);
                workdayInfo._pauseStart = new DateTime(pauseStart);
                logger.debug("Loaded pause start time: %s", workdayInfo._pauseStart);
            }

            // Проверяем, изменились ли данные
            if (_workdayInfo == null || !_workdayInfo.equals(workdayInfo)) {
                _workdayInfo = workdayInfo;
                _changedEvent.raise(null);
                logger.debug("Workday info loaded and updated successfully");
            } else {
                logger.debug("Workday info unchanged, no update needed");
            }
        } catch (Exception e) {
            logger.error(e, "Error loading workday info from SharedPreferences");
        }
    }
}
