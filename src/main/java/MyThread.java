/**
 * A thread that carries a fixed run sequence number given at construction.
 */
public class MyThread extends Thread
{
	private long runSeq;
	
	public MyThread( Runnable target
				   , String name
				   , long aRunSeq
				   )
	{
		super( target, name );
		runSeq = aRunSeq;
	}
	
	public long getRunSeq()
	{
		return runSeq;
	}

}
