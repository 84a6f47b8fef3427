/**
 * Repeatedly walks the manager's queue of command packages, sends a read command for each over the
 * shared controller link, and hands the result and raw answer to the package so it can detect
 * changed data. A null result marks the round as failed. Every 200 failed rounds, the thread
 * checks the link, reconnects if needed and logs the outcome once per distinct error code. Every
 * tenth non-empty round it processes the temporary pass cookie. The loop runs while the manager
 * keeps RunThread set, and holdThread pauses sending without leaving the loop.
 */
public class MyPollThread extends Thread 
{
	private PollThreadManager pollThreadManager;
	/**
	 * Set by the manager before start and cleared on stop; the loop checks it once per round.
	 */
	public boolean RunThread = false;
	/**
	 * While true, each queue slot is skipped with a 10 ms sleep instead of being read, so the loop
	 * keeps cycling.
	 */
	private boolean holdThread = false;
	
	public MyPollThread()
	{
	}
	
	public MyPollThread(PollThreadManager tManager)
	{
		pollThreadManager = tManager;
	}
	
	protected void finalize() throws Throwable
	{
		EXOWebSys.LogMessageDebug("MyPollThread", "destroying thread...");
		super.finalize();
	}
	
	public void holdPollThread(boolean hold)
	{
		holdThread = hold;
	}
	
	public void run()
	{
		int tempCookieCounter = 0;
		int reconnectCounter = 0;
		int lastReconnectError = 0;
		// Starts true so the first round forces updates. It is cleared after any round with no
		// null read and set again after a successful reconnect.
		boolean forceUpdate = true;
	
		EXOWebSys.LogMessageDebug("MyPollThread", "Running pollThread ("+getId()+")...");

		// Makes the lost-connection message appear once per outage; any non-null read rearms it.
		boolean bConnectionLostMsg = true;

		// An empty queue is waited on, so advises built after the start are polled too.
		while(RunThread)
		{
			try 
			{	
				boolean bCheckConnection = false;

				// Read once per round, so packages added during a round are polled in the next
				// one.
				int size = pollThreadManager.getSize();

				if(size <= 0)
				{
					sleep(5);
					continue;
				}

				for(int i=0;i<size;i++)
				{
					EXOCommandPackage ecp = pollThreadManager.getDataAtPos(i); 
					
					if(holdThread == false)
					{
						Object retVal = EXOWebSys.mEXOline.SendReadCommandByte(ecp, true);
						byte[] answer = EXOWebSys.mEXOline.getComAnsw(false);
						ecp.checkDataChanged(retVal, answer, forceUpdate);
						
						if(retVal == null)
							bCheckConnection = true;
						else
							bConnectionLostMsg = true;
					}
					else
						sleep(10);
				}

				if(bCheckConnection)
				{
					sleep(15);
					// Counts failed rounds only and is not reset by good rounds, so the 200 need
					// not be consecutive.
					reconnectCounter++;
					
					if(bConnectionLostMsg)
					{
						String msg = "Connection lost with the controller "+EXOWebSys.mEXOline.network.getHost()+", will automatically reconnect...";
						EXOWebSys.LogMessage(EXOWebSys.mName, msg);
						
						bConnectionLostMsg = false;
					}

					// only attempt a reconnect after a number of failed polling rounds
					if(reconnectCounter >= 200)
					{
						if(!EXOWebSys.mEXOline.checkConnection())
						{
							EXOWebSys.ReconnectToController();
							
							if(EXOWebSys.mEXOline.checkConnection())
							{
								forceUpdate = true;
								
								String msg = "Successfully reconnected to "+EXOWebSys.mEXOline.network.getHost()+"!";
								EXOWebSys.LogMessage(EXOWebSys.mName, msg);
								
								lastReconnectError = 0;
							}
							else
							{
								 byte [] b =  EXOWebSys.mEXOline.getExtendedComAnsw();
								 // The first byte of the extended answer is used as the error
								 // code. Comparing it with the last one stops the same failure
								 // being logged every 200 rounds.
								 int errCode = b[0];
								 
								 if(errCode != lastReconnectError)
								 {
									 String msg;
									 
									 if(errCode == EXOWebSys.err_EXOreal_WrongPassword)
									 {
										 msg = "Could not reconnect to "+EXOWebSys.mEXOline.network.getHost()+" (wrong password)!";
										 lastReconnectError = errCode;
									 }
									 else if(errCode == EXOWebSys.err_ConnectionLost)
									 {
										 msg = "Could not reconnect to "+EXOWebSys.mEXOline.network.getHost()+" (no valid connection)!";
										 lastReconnectError = errCode;
									 }
									 else
									 {
										 msg = "Could not reconnect to "+EXOWebSys.mEXOline.network.getHost();
										 lastReconnectError = errCode;
									 }
									 									 
									 EXOWebSys.LogMessage(EXOWebSys.mName, msg);
								 }
							}
						}
						
						reconnectCounter = 0;
					}
				}
				else
				{
					forceUpdate = false;
				}

				tempCookieCounter++;
				// Empty rounds hit the continue above and never reach this counter.
				if(tempCookieCounter%10 == 0)
				{
					EXOWebSys.LogMessageDebug(EXOWebSys.mName, "tempCookieCounter="+tempCookieCounter+", size="+size);
					
					EXOWebSys.processTempPassCookie(false);
					tempCookieCounter = 0;
				}
			}
			catch (Exception e)
			{
				// Any failure in a round, including an interrupt from the manager's stop, ends up
				// here. After 5 ms the loop rechecks RunThread and exits if it was cleared.
				try 
				{
					sleep(5);
				}
				catch (Exception ee){}
			}
		}
		 
		EXOWebSys.LogMessageDebug("MyPollThread", "Stopped thread ("+getId()+")...");
	}
}
