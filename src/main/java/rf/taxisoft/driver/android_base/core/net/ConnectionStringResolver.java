/*
 * Asks an auth endpoint on the given server for a list of profile strings and returns them as an
 * asynchronous task. Inside TaskFactory.RunAsync the work checks the credentials and sends a GET
 * through HttpClient.getString. An empty body, an "ERROR:"-prefixed body or an empty split becomes
 * an HttpClientException of type Unknown. A usable body is split on "|" and the pieces are
 * returned.
 */
package rf.taxisoft.driver.android_base.core.net;

import android.net.Uri;
import android.util.Log;

import java.util.List;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.StringUtils;

public final class ConnectionStringResolver {
    private static final Logger logger = Logger.getForCurrentClass();

    public static ITask<List<String>> Resolve(final Uri server, final String login, final String password) {
        return TaskFactory.RunAsync(new TaskRunnable<Void, List<String>>() {
            @Override
            protected List<String> run(Void nothing) throws Exception {
                // The credentials are checked inside the task, so the exceptions are thrown when
                // the task body runs, not when Resolve is called.
                if (login == null || login.isEmpty())
                    throw new IllegalArgumentException("login is empty");

                if (password == null || password.isEmpty())
                    throw new IllegalArgumentException("password is empty");

                // Uri.encode percent-encodes the login and password, so characters such as & or =
                // in them cannot break the query into extra parameters.
                String result = HttpClient.getString(android.net.Uri.withAppendedPath(server,
                        String.format("auth?login=%s&password=%s", Uri.encode(login), Uri.encode(password))).toString());

                if (result == null || result.isEmpty())
                    throw new HttpClientException(HttpClientException.ErrorType.Unknown
                            , "Сервер не вернул результат");
                // HttpClient's string reader ends every line with \n, so removing them joins a
                // multi-line body into one line: "a|b\n" becomes "a|b".
                result = result.replace("\n", "");
                // The error text follows the six-character "ERROR:" prefix, which substring(6)
                // drops before the text is used as the exception message.
                if (result.startsWith("ERROR:"))
                    throw new HttpClientException(HttpClientException.ErrorType.Unknown, result.substring(6));

                java.util.List<String> profiles = StringUtils.splitString(result, "|");
                if (profiles == null || profiles.isEmpty()) {
                    throw new HttpClientException(HttpClientException.ErrorType.Unknown
                            , "Сервер вернул пустой результат");
                }
                Log.d("LOG_TAG", "полученно= " + profiles.size());

                return profiles;
            }
        });
    }
}
