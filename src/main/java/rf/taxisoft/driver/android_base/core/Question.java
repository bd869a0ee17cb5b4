/*
 * Represents a question pushed by the server: a title, optional text and order, a list of answers
 * and an optional countdown. An interval task ticking every 999 ms counts the timeout down and
 * sends the timeout answer when it runs out. A chosen answer and a timeout both send one
 * QuestionResultRequest, cancel the timer and remove the question from the core.
 */
package rf.taxisoft.driver.android_base.core;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.net.commands.QuestionResultRequest;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class Question {
    /**
     * Sentinels for _timeout: -1 once the countdown has expired, -2 when the question has no
     * countdown.
     */
    private static final int TIMEOUT = -1;
    private static final int NO_TIMEOUT = -2;

    private final TaxiCore _core;

    private final int _questionId;
    private final String _title;
    private final String _text;
    private final Order _order;
    private final List<Answer> _answers;
    private int _timeout;
    /**
     * Answer id sent on timeout; it is -1 when the notification names none.
     */
    private final int _timeoutAnswer;
    private final IntervalTask<Void, Void> _tickTimer;

    public String getTitle() {
        return _title;
    }
    public String getText() {
        return _text;
    }
    public Order getOrder() {
        return _order;
    }
    public boolean hasOrder() {
        return _order != null;
    }
    public List<Answer> getAnswers() {
        return _answers;
    }

    public boolean hasTimeout() {
        return NO_TIMEOUT != _timeout;
    }
    public boolean isTimeout() {
        return TIMEOUT == _timeout;
    }
    public int timeLost() {
        return _timeout;
    }

    private class TickRunnable extends TaskRunnable<Void, Void> {

        /**
         * Each tick lowers a positive count by one. Once the count is zero or below, it is set to
         * expired and the timeout answer is sent, so an initial timeout of 3 fires on the third
         * tick.
         */
        @Override
        protected Void run(Void task) throws Exception {
            if (NO_TIMEOUT == _timeout) {
                return null;
            }
            if (_timeout > 0) {
                --_timeout;
            }
            if (_timeout <= 0) {
                _timeout = TIMEOUT;
                timeout();
            }
            return null;
        }
    }

    public Question(Packages.ShowQuestionNotification req, TaxiCore core) {
        _core = core;
        _questionId = req.getQuestionId();
        _title = req.getTitle();
        _text = req.hasText() ? req.getText() : null;
        _order = req.hasOrder() ? OrderUtils.initOrder(req.getOrder(), core) : null;
        // Without a timeout field the countdown is disabled and ticks do nothing.
        _timeout = req.hasTimeout() ? req.getTimeout() : NO_TIMEOUT;
        _timeoutAnswer = req.hasTimeoutAnswerId() ? req.getTimeoutAnswerId() : TIMEOUT;
        _answers = new ArrayList<>(req.getAnswersCount());
        for (Objects.QuestionAnswer a : req.getAnswersList()) {
            _answers.add(new Answer(a));
        }
        _tickTimer = new IntervalTask<>(999, new TickRunnable());
    }

    public ITask<Void> getTickEvent() {
        return _tickTimer;
    }

    public class Answer {
        private int _answerId;
        private String _title;
        public String getTitle() { return _title; }

        private Answer(Objects.QuestionAnswer a) {
            _answerId = a.getAnswerId();
            _title = a.getTitle();
        }
    }

    /**
     * A null answer is ignored and the question stays open.
     */
    public void answer(Answer a) {
        if (null == a) {
            return;
        }
        sendAnswer(a._answerId);
    }

    private void sendAnswer(int answerId) {
        _core.send(new QuestionResultRequest(_questionId, answerId));
        close();
    }

    private void timeout() {
        sendAnswer(_timeoutAnswer);
    }

    private void close() {
        _tickTimer.cancel();
        _core.removeQuestion(_questionId);
    }
}
