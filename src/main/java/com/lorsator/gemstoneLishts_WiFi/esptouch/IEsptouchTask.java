package com.lorsator.gemstoneLishts_WiFi.esptouch;

import java.util.List;

/**
 * This will be current interface of esptouch task<br>
 * Help method is {@link IEsptouchTask#executeForResult()} or
 * {@link IEsptouchTask#executeForResults(int)}
 */
public interface IEsptouchTask {
    /**
     * Set the listener to listen whether an esptouch result is added
     * 
     * @param listener the listener to listen whether an esptouch result is added
     */
    public void setEsptouchListener(IEsptouchListener listener);

    /**
     * Interrupt the Esptouch Task
     */
    public void interrupt();

    /**
     * Whether the task is cancelled
     * 
     * @return whether the task is cancelled
     */
    public boolean isCancelled();

    /**
     * Execute the Esptouch task and return only one IEsptouchResult
     * 
     * @return the IEsptouchResult of this execution
     * @throws RuntimeException
     */
    public IEsptouchResult executeForResult() throws RuntimeException;

    /**
     * Execute the Esptouch task and return IEsptouchResult list.
     * 
     * @param expectTaskResultCount the expect IEsptouchResult count
     * @return the IEsptouchResult list of this execution
     * @throws RuntimeException
     */
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount)
	    throws RuntimeException;
}
