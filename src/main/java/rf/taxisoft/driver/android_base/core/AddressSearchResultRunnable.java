/*
 * A task step that takes the outcome of an address search and returns null without reading it, so
 * chaining it after a search yields an empty Void result.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.AddressSearchResponse;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

class AddressSearchResultRunnable extends TaskRunnable<TaskResult<AddressSearchResponse>, Void> {

    @Override
    protected Void run(TaskResult<AddressSearchResponse> addressSearchResponseTaskResult) throws Exception {
        return null;
    }
}
