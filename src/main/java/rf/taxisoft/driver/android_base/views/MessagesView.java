/*
 * Shows a paged list of messages and loads more as the user reaches the end. onCreateView sets up
 * the adapter and scroll listener, then starts the first load of MESSAGES_COUNT messages. Each
 * later load passes the id of the last shown message and starts when scrolling stops on the final
 * row. OnLoaded appends the batch to the adapter's items on the UI thread. The single _loader
 * field prevents overlapping requests, is cleared when a load finishes and is cancelled in onStop.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.MessageAdapter;
import rf.taxisoft.driver.android_base.core.Message;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class MessagesView extends INavigationItem {

    /**
     * Batch size, used both for the first page and for each continuation request.
     */
    private final static int MESSAGES_COUNT = 10;

    private ListView _list;
    private MessageAdapter _adapter;
    /**
     * Pending load task. While it is non-null, loadMessages returns without starting another
     * request.
     */
    private ITask _loader;

    @Override
    public int getViewMode() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle state) {

        View result = layoutInflater.inflate(R.layout.messages_view, null);
        // Must run before setAdapter, since init is what assigns _list.
        init(result);

        _adapter = new MessageAdapter(getActivity());
        _list.setAdapter(_adapter);

        _list.setDividerHeight(0);

        implementScrollListener();

        // Runs after _adapter is created, because loadMessages reads _adapter.isEmpty().
        loadMessages();

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void init(View view) {
        _list = view.findViewById(R.id.listView);
    }

    @Override
    public void onStop() {
        // Clearing the field as well as cancelling it matters: a stale non-null _loader would make
        // loadMessages return early forever after the view restarts.
        super.onStop();
        if (_loader != null) {
            _loader.cancel();
            _loader = null;
        }
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    private void loadMessages() {
        if (_loader != null)
            return;
        // An empty adapter means no anchor yet, so the first page is requested without an id.
        if (_adapter.isEmpty()) {
            _loader = TaxiSoftApp.getApp(this).getMessages(MESSAGES_COUNT).NextOnUI(new OnLoaded());
        } else {
            // Догружаем сообщения, предшествующие последнему показанному
            Message m = _adapter.getTypedItem(_adapter.getCount() - 1);
            // getCount() - 1 is the last row, so the new batch continues from the bottom of the
            // list.
            _loader = TaxiSoftApp.getApp(this).getMessages(MESSAGES_COUNT, m.getId()).NextOnUI(new OnLoaded());
        }
    }

    private void implementScrollListener() {

        _list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With threshold 1 and 25 rows, a load starts only when getLastVisiblePosition()
                // is 24, meaning the final row is on screen once scrolling has stopped. Checking
                // only SCROLL_STATE_IDLE gives one check per fling instead of one per frame.
                int threshold = 1;
                int count = _list.getCount();


                if (scrollState == SCROLL_STATE_IDLE) {
                    if (_list.getLastVisiblePosition() == count - threshold){
                        loadMessages();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    class OnLoaded extends TaskRunnable<TaskResult<List<Message>>, Void> {

        @Override
        protected Void run(TaskResult<List<Message>> result) throws Exception {

            // Cleared before the result is inspected, so a later scroll can retry even after a
            // failed load.
            _loader = null;
            if (!result.isComplete()) {
                TaxiSoftApp a = TaxiSoftApp.getApp(MessagesView.this);
                // On failure the list is left unchanged and only an error with the task's
                // exception is shown.
                a.showError(a.getString(R.string.error_title_messages), result.getException());
            } else {
                // A null item list is treated as empty. The current items are copied into a new
                // list and the batch is appended after them, so the adapter receives one combined
                // list.
                List<Message> src = _adapter.getItems();
                List<Message> adding;
                if (src == null) {
                    adding = new ArrayList<>();
                } else {
                    adding = new ArrayList<>(src);
                }
                adding.addAll(result.getResult());
                _adapter.refresh(adding);
            }

            return null;
        }
    }
}
