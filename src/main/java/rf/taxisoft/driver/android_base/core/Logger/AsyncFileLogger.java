/*
 * Moves file writing off the calling thread. write queues each formatted line and opens a
 * condition variable. A worker thread, started by the constructor, waits on that variable, drains
 * the queue through FileLogger's synchronized write, and loops forever. Flush keeps waking the
 * worker until the queue is empty, then flushes the underlying writer.
 */
package rf.taxisoft.driver.android_base.core.Logger;

import android.os.ConditionVariable;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Асинхронная запись лога с извещением когда писать.
 */
public class AsyncFileLogger extends FileLogger implements Runnable
{
    private static final int BLOCK_TIMEOUT = 300; // 0.3 sec

    private final Thread _writer;
    private final ConditionVariable _dataExists;
    private final ConcurrentLinkedQueue<String> _logs;

    public AsyncFileLogger()
    {
        super();
        _dataExists = new ConditionVariable(false);
        _logs = new ConcurrentLinkedQueue<>();
        _writer = new Thread(this);
        _writer.start();
    }

    @Override
    public void Flush()
    {
        while (!_logs.isEmpty())
        {
            try
            {
                _dataExists.open();
                // Each round reopens the gate and sleeps 0.3 s so the worker can drain. Interrupts
                // are swallowed, so this returns only once the queue is empty.
                Thread.sleep(BLOCK_TIMEOUT);
            }
            catch (InterruptedException ignored)
            {
            }
        }

        super.Flush();
    }

    @Override
    protected void write(String s)
    {
        _logs.add(s);
        _dataExists.open();
    }

    @Override
    public void run()
    {
        while (!false)
        {
            try
            {
                if (_dataExists.block(BLOCK_TIMEOUT))
                {
                    // The gate is closed before draining, so a line queued mid-drain reopens it
                    // and is picked up on the next pass.
                    _dataExists.close();
                    while (!_logs.isEmpty())
                    {
                        try
                        {
                            super.write(_logs.peek());
                        }
                        finally
                        {
                            // Polling in finally removes the head entry even when writing it
                            // throws, so one bad entry cannot stall the queue.
                            _logs.poll();
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // ignore;
            }
        }
    }
}
