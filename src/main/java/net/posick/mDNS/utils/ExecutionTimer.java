package net.posick.mDNS.utils;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * The ExecutionTimer class is a utility class for performing fast execution timings.
 *
 */
public class ExecutionTimer
{
	/**
	 * A single stack backs _start and _took for all callers. Calls from different threads
	 * interleave on it, so each end pairs with whichever start was pushed last.
	 */
	private static ExecutionTimer timer = new ExecutionTimer();
	
	/**
	 * Starts are kept on a stack so timings can nest. Each took pops the most recent start (LIFO).
	 */
	private final Stack stack = new Stack();
	
	/**
	 * Start a timed execution.  This method must be called
	 * before the {@link #took(TimeUnit)} method.
	 * 
	 * @return Returns the start time of the timed execution in nanosecond
	 * representation.
	 */
	public long start()
	{
		return ((Long) stack.push(new Long(System.nanoTime()))).longValue();
	}
	
	/**
	 * End a timed execution.  This method returns the time in the given time units
	 * the execution took.
	 * 
	 * @param unit the time unit of the result
	 * @return the elapsed time, or 0.0 if no execution was started
	 */
	public double took(TimeUnit unit)
	{
		try {
			// If there is no matching start, pop throws EmptyStackException. That exception is
			// caught, and the result is then 0.0.
			long start = ((Long) stack.pop()).longValue();
			long took = System.nanoTime() - start;
			
			switch (unit)
			{
				case NANOSECONDS:
					return took;
					
				case MICROSECONDS:
					return took / 1000.0;
					
				case MILLISECONDS:
					return took / 1000000.0;
					
				case SECONDS:
					return took / 1000000000.0;
					
				case MINUTES:
					return took / (1000000000.0 * 60.0);
					
				case HOURS:
					return took / (1000000000.0 * 60.0 * 60.0);

				case DAYS:
					// One day is 1e9 × 60 × 24 × 60 = 8.64e13 ns.
					return took / (1000000000.0 * 60.0 * 24.0 * 60.0);
			}
		} catch (EmptyStackException e)
		{
		}
		return 0.0;
			
	}
	
	/**
	 * Start a timed execution on the shared timer.  This method must be called
	 * before the {@link #_took(TimeUnit)} method.
	 * 
	 * @return Returns the start time of the timed execution in nanosecond
	 * representation.
	 */
	public static long _start()
	{
		return timer.start();
	}
	
	/**
	 * End a timed execution on the shared timer.  This method returns the time
	 * in the given time units the execution took.
	 * 
	 * @param unit the time unit of the result
	 * @return the elapsed time, or 0.0 if no execution was started
	 */
	public static double _took(TimeUnit unit)
	{
		return timer.took(unit);
	}
}
