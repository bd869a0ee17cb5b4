/*
 * Downloads a list of phrase audio files through CachedFileDownloader, waits for all of them, then
 * plays them in list order with a PlaylistPlayer. Each download is tagged with its list index.
 * That index puts its file back in place, because results arrive in a HashSet with no order. If
 * the combined wait fails, or any single download fails, the error is logged and nothing is
 * played.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.tasks.TaskUtils;

public class PhrasePlayer {
    private static final Logger logger = Logger.getForCurrentClass();
    public static void play(Context context, final String host, List<Objects.Phrase> phrases){
        List _tasks = new ArrayList<>(phrases.size());
        logger.debug("play prepare len %d", phrases.size());
        int ind = 0;
        for(Objects.Phrase p : phrases){
            String url = p.getUrl();
            if(url.startsWith(":"))
                url = String.format("http://%s%s",host, url);
            // ind travels with the download as its info value and later becomes the file's slot in
            // the playback array.
            _tasks.add(CachedFileDownloader.downloadAsync(context,url,p.getPhraseId(),ind));
            ind++;
        }
        TaskUtils.WaitAll(_tasks).Next(new TaskRunnable<TaskResult<HashSet<TaskResult<CachedFileDownloader.FileWithInfo<Integer>>>>, Object>() {
            @Override
            protected Object run(TaskResult<HashSet<TaskResult<CachedFileDownloader.FileWithInfo<Integer>>>> result) throws Exception {
                if(result.isComplete() == false)
                    logger.error(result.getException(),"Download files error");
                else{
                    logger.debug("results %d", result.getResult().size());
                    PlaylistPlayer pl;
                    int flen = result.getResult().size();
                    // The array is sized by the number of results, so the slots line up with
                    // indices 0..n-1 when each phrase produced one result.
                    File[] files = new File[flen];
                    for(TaskResult< CachedFileDownloader.FileWithInfo<Integer>> file_task : result.getResult()){
                        if(file_task.isComplete() == false){
                            logger.error(file_task.getException(),"Download file error");
                            // One failed download abandons playback of the whole list.
                            return  null;
                        }
                        files[file_task.getResult().getInfo()] = file_task.getResult().getFile();
                    }
                    logger.debug("Play len %d",flen);
                    pl = new PlaylistPlayer(files);
                    pl.play();
                }
                return  null;
            }
        });
    }
}
