/*
 * Counts logged messages by severity without keeping them, so callers can ask afterwards whether
 * errors occurred, how many of each kind there were and what the worst one was. The counters are
 * atomic, so log calls from several threads do not lose counts.
 */
package syritec.error;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class LogErrorStat implements Handler {
	private AtomicInteger info  = new AtomicInteger(0);
	private AtomicInteger warn  = new AtomicInteger(0);
	private AtomicInteger error = new AtomicInteger(0);
	private AtomicInteger fatal = new AtomicInteger(0);

	@Override
	public void log(Message message) {
		switch (message.getSeverity()) {
		case Info: info.incrementAndGet(); break;
		case Warning: warn.incrementAndGet(); break;
		case Error: error.incrementAndGet(); break;
		case Fatal: fatal.incrementAndGet(); break;
		default: break;
		}
	}

	@Override
	public void log(Collection<? extends Message> messages) {
		// Tallies the batch locally and then adds each total once instead of updating atomically
		// per message; a reader in between may see some of the batch's counts but not others.
		int _info  = 0;
		int _warn  = 0;
		int _error = 0;
		int _fatal = 0;

		for (Message message : messages) {
			switch (message.getSeverity()) {
			case Info: _info++; break;
			case Warning: _warn++; break;
			case Error: _error++; break;
			case Fatal: _fatal++; break;
			default: break;
			}
		}
		
		fatal.addAndGet(_fatal);
		error.addAndGet(_error);
		warn.addAndGet(_warn);
		info.addAndGet(_info);
	}
	
	/**
	 * Warnings and info never count as errors here.
	 */
	public boolean hasError() {
		if (error.get() > 0 || fatal.get() > 0) return true;
		return false;
	}

	public int getCount(MessageClass.Severity severity) {
		switch (severity) {
		case Info: return info.get();
		case Warning: return warn.get();
		case Error: return error.get();
		case Fatal: return fatal.get();
		default: return 0;
		}
	}
	
	/**
	 * Counts messages of the given severity and of all less severe ones.
	 */
	public int getCountInclusive(MessageClass.Severity severity) {
		int retVal = 0;
		
		// Cases fall through, each adding its own count and those below it: with 1 fatal, 2
		// errors, 3 warnings and 4 info, Error yields 9 and Fatal 10.
		switch (severity) {
		case Fatal: retVal += fatal.get();
		case Error: retVal += error.get();
		case Warning: retVal += warn.get();
		case Info: retVal += info.get();
		default:
	}
		
		return retVal;
	}
	
	public MessageClass.Severity getMaxSeverity() {
		if (fatal.get() > 0) return MessageClass.Severity.Fatal;
		if (error.get() > 0) return MessageClass.Severity.Error;
		if (warn.get() > 0)  return MessageClass.Severity.Warning;
		if (info.get() > 0)  return MessageClass.Severity.Info;
		// Yields null rather than a severity when nothing has been logged.
		return null;
	}
}
