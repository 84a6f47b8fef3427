/*
 * Owns the queue of command packages and at most one poll thread that reads them. Start creates
 * the thread lazily and sets its run flag before starting it. Stop clears the flag, interrupts the
 * thread, empties the queue and drops the reference. All queue methods are synchronized on the
 * manager, and the poll thread reads through getSize and getDataAtPos.
 */
import java.util.ArrayList;

public class PollThreadManager 
{
	private MyPollThread myThread = null;
	public ArrayList myQueue = new ArrayList();
	
	public PollThreadManager()
	{
		myQueue.clear();
	}
	
	protected void finalize() throws Throwable
	{
		EXOWebSys.LogMessageDebug("pollThreadManager", "destroying manager...");
		super.finalize();
	}
	
	public void CreatePollThread()
	{
		// Called from StartPollThread under the manager's lock.
		if(myThread == null)
		{
			myThread = new MyPollThread(this);
			
			EXOWebSys.LogMessageDebug("pollThreadManager", "Created thread, id: "+myThread.getId()+", name: "+myThread.getName());
		}
	}
	
	public synchronized void StartPollThread()
	{
		try
		{
			CreatePollThread();
			
			if(myThread != null)
			{
				// Set before start so the run loop does not exit on its first check. A second
				// start without a stop calls start on the same thread, which Java rejects; that
				// exception is logged below.
				myThread.RunThread = true;
				myThread.start();
			}
		}
		catch (Exception e)
		{
			EXOWebSys.LogMessageDebug("pollThreadManager", "Could not start the poll-thread. Error: "+e.getMessage());
		}
	}

	public synchronized void StopPollThread()
	{
		try
		{
			if(myThread != null)
			{
				myThread.RunThread = false;
				myThread.interrupt();
			}
			
			myQueue.clear();
		}
		catch (Exception e)
		{
		}
		
		// A Thread cannot be restarted, so the reference is dropped and the next start builds a
		// new one.
		myThread = null;
		System.gc();
	}

	public synchronized void holdPollThread(boolean hold)
	{
		if(myThread != null)
			myThread.holdPollThread(hold);
	}
	
	public synchronized void AddToQueue(EXOCommandPackage ecp)
	{
		myQueue.add(ecp);
		
		EXOWebSys.LogMessageDebug("pollThreadManager", "Package ("+ecp.toString()+") added to queue ("+myQueue.size()+" items in queue)");
	}

	public synchronized void RemoveFromQueue(int index)
	{
		// Later items shift down one index, so a poll round in progress may skip a package or read
		// past the end.
		myQueue.remove(index);		
	}

	public synchronized void RemoveAllFromQueue()
	{
		myQueue.clear();		
	}
	
	public synchronized boolean existsInQueue(EXOCommandPackage ecp)
	{
        boolean bFound = false;
        
        // Membership is decided by the package's equals method.
        if(myQueue.contains(ecp)) 
        {
        	bFound = true;
        	EXOWebSys.LogMessageDebug("pollThreadManager", "Package exists in queue.");
		}
        
        return bFound;
	}
	
	public synchronized int getSize()
	{
		return myQueue.size();
	}
	
	public synchronized EXOCommandPackage getDataAtPos(int index)
	{
		return (EXOCommandPackage)myQueue.get(index);
	}
}
