package rf.taxisoft.driver.android_base.lk;

/**
 * Решает, которая из двух заметок о фото еще ждет открытия профиля:
 * выбранное фото или снимок камеры.
 */
public final class PendingPhotoState {

    /** Сколько заметка считается свежей. */
    public static final long FRESH_MS = 15L * 60L * 1000L;

    private PendingPhotoState() { }

    /**
     * @param cameraPid процесс, который запустил камеру
     * @param cameraBytes длина файла снимка
     * @return какую из заметок показать, либо {@code null}, если открывать
     *         нечего
     */
    public static String resume(String pendingUri,
                                long pendingAt,
                                String cameraUri,
                                long cameraAt,
                                int cameraPid,
                                long cameraBytes,
                                int currentPid,
                                long now) {
        // A fresh picked photo wins over the camera note, even when both notes are fresh.
        if (!empty(pendingUri) && fresh(pendingAt, now)) {
            return pendingUri;
        }
        // The camera note counts only if the shot file has bytes and a different process launched
        // the camera. In the launching process the result arrives through onShot, so returning it
        // here as well would offer the photo twice.
        if (!empty(cameraUri)
                && fresh(cameraAt, now)
                && cameraBytes > 0L
                && cameraPid != currentPid) {
            return cameraUri;
        }
        return null;
    }

    /**
     * Устарела ли заметка о снимке камеры: она просрочена, либо камеру
     * запускал другой процесс, а файл снимка пуст.
     */
    public static boolean cameraNoteStale(String cameraUri,
                                          long cameraAt,
                                          int cameraPid,
                                          long cameraBytes,
                                          int currentPid,
                                          long now) {
        if (empty(cameraUri)) {
            return false;
        }
        if (!fresh(cameraAt, now)) {
            return true;
        }
        // Камеру запускал прежний процесс, и снимок так и не записался.
        return cameraPid != currentPid && cameraBytes <= 0L;
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    static boolean fresh(long savedAt, long now) {
        // A zero time (the default for an unsaved note) or a time later than now is never fresh.
        // Example: saved at 1000, now 901000 gives a gap of 900000, which still counts as fresh.
        return savedAt > 0L && now >= savedAt && now - savedAt <= FRESH_MS;
    }
}
