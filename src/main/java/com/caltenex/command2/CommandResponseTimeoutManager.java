/*
 * Tracks response deadlines for commands stamped with a generation and a sequence, and reports
 * missed responses to one listener. A command passes through prepareCommand, which records a
 * PendingTimeout, and then startTimeout, which schedules onTimeout on the Scheduler. A response is
 * reduced to a match key; through cancelMatchingTimeout or claimCommand it clears the pending
 * entry of the same generation and sequence. Timed-out entries and completed claims are
 * quarantined for the same timeout length, during which matching responses are ignored and
 * resubmits of the same payload are rejected. Lists and counters are guarded by the instance lock,
 * and the listener is called outside it.
 */
package com.caltenex.command2;

import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.conn.bean.CRPCommandTimeoutInfo;
import com.caltenex.ble.conn.listener.CRPCommandResponseTimeoutListener;
import com.caltenex.ble.log.BleLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommandResponseTimeoutManager {

    /**
     * Used when setTimeoutMs is given zero or a negative value.
     */
    private static final long DEFAULT_TIMEOUT_MS = 5000L;
    /**
     * Floor for positive timeouts: setTimeoutMs(300) stores 1000.
     */
    private static final long MIN_TIMEOUT_MS = 1000L;

    private final Scheduler scheduler;
    private final Logger logger;
    /**
     * Entries waiting for a response. prepareCommand drops an older entry with the same non-null
     * match key in the same generation and sequence, so one key has at most one entry per slot.
     */
    private final List<PendingTimeout> pendingCommands = new ArrayList<>();
    /**
     * Recently timed-out or completed commands. Each entry removes itself after the timeout it was
     * created with, unless clearCommands or a fresh quarantine of the same slot and payload drops
     * it first.
     */
    private final List<QuarantinedCommand> quarantinedCommands = new ArrayList<>();

    private CRPCommandResponseTimeoutListener timeoutListener;
    /**
     * Read only when an entry is prepared, so a change applies to later commands and not to those
     * already pending.
     */
    private long timeoutMs = DEFAULT_TIMEOUT_MS;
    /**
     * Starts at 0, and prepareCommand rejects offset 0, so no command is accepted until
     * advanceGeneration has run once.
     */
    private long generation = 0;
    /**
     * Reset to 0 by advanceGeneration and raised by acknowledgeGeneration, invalidateSequence and
     * advanceSequence. Each raise makes commands stamped earlier stale for prepareCommand and for
     * the posted notifications.
     */
    private long sequence = 0;

    /**
     * The shared instance uses the main-looper scheduler and BleLog logging. The package-private
     * constructors take another Scheduler and an optional Logger instead.
     */
    public static CommandResponseTimeoutManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * With no logger, log calls do nothing.
     */
    CommandResponseTimeoutManager(Scheduler scheduler) {
        this(scheduler, null);
    }

    CommandResponseTimeoutManager(Scheduler scheduler, Logger logger) {
        this.scheduler = scheduler;
        this.logger = logger;
    }

    public synchronized void setTimeoutListener(CRPCommandResponseTimeoutListener listener) {
        timeoutListener = listener;
    }

    public synchronized void setTimeoutMs(long timeoutMs) {
        // Zero or a negative value falls back to 5000 ms. Positive values are raised to at least
        // 1000, so 8000 stays 8000 and 300 becomes 1000.
        if (timeoutMs <= 0) {
            this.timeoutMs = DEFAULT_TIMEOUT_MS;
            return;
        }
        this.timeoutMs = Math.max(MIN_TIMEOUT_MS, timeoutMs);
    }

    public synchronized long getSequence() {
        return sequence;
    }

    public synchronized long getGeneration() {
        return generation;
    }

    public synchronized long advanceGeneration() {
        // Starts a new generation at sequence 0 and drops every pending and quarantined entry,
        // cancelling their scheduled tasks. Commands stamped before this no longer pass
        // prepareCommand.
        generation++;
        sequence = 0;
        clearCommands(0, true);
        return generation;
    }

    public synchronized CommandRequest stampCommand(CommandRequest request) {
        if (request == null) {
            return null;
        }
        // Reads both counters under the lock, so a later prepareCommand accepts the result unless
        // a counter moves in between.
        return request.withRange(generation, sequence);
    }

    public boolean prepareCommand(CommandRequest command) {
        if (command == null || command.getName() == null || command.getPayload() == null) {
            return false;
        }

        boolean quarantined = false;
        synchronized (this) {
            // Accepts a command only if it was stamped in the current slot. With generation 2 and
            // sequence 5, offset 2 count 5 passes, and after one advanceSequence count 5 is
            // rejected; offset 0 is always rejected.
            if (command.getOffset() == 0 || command.getOffset() != generation
                    || command.getCount() != sequence) {
                log("ignore stale command response timeout: " + command.getName());
                return false;
            }
            // A payload still quarantined in this slot is not re-armed; the rejection is reported
            // to the listener after the lock is released.
            if (isQuarantined(command)) {
                quarantined = true;
            } else {
                // Cancels and removes any older entry in this slot with the same non-null match
                // key before the new one is added.
                removePendingCommand(command);
                // The timeout length is captured now, and startTimeout uses this copy rather than
                // the current field.
                pendingCommands.add(
                        new PendingTimeout(command.getOffset(), command.getCount(), command, timeoutMs));
            }
        }
        if (quarantined) {
            log("reject quarantined command: " + command.getName());
            // Posted with no delay, so the listener is reached through the scheduler and not on
            // the caller's stack. notifyQuarantineExpired drops it if the slot has moved on or the
            // quarantine has ended.
            scheduler.postDelayed(() -> notifyQuarantineExpired(command), 0);
            return false;
        }
        log("prepare command response timeout: " + command.getName());
        return true;
    }

    /**
     * 开始响应超时监控。
     */
    public void submitCommand(CommandRequest command) {
        // Only a command accepted by prepareCommand gets a scheduled deadline.
        if (prepareCommand(command)) {
            startTimeout(command);
        }
    }

    public void startTimeout(CommandRequest command) {
        synchronized (this) {
            PendingTimeout pending = null;
            // Lookup is by object identity, so the caller must pass the same instance that was
            // prepared.
            for (PendingTimeout candidate : pendingCommands) {
                if (candidate.command == command) {
                    pending = candidate;
                    break;
                }
            }
            // Nothing happens for an unprepared command or one whose deadline is already running,
            // so calling twice does not schedule twice.
            if (pending == null || pending.task != null) {
                return;
            }

            // The task is stored on the entry so that every cancel path can remove it from the
            // scheduler.
            PendingTimeout timeout = pending;
            pending.task = () -> onTimeout(timeout);
            scheduler.postDelayed(pending.task, pending.timeoutMs);
        }
        log("start command response timeout: " + command.getName());
    }

    /**
     * 取消指定指令的响应超时。
     */
    public synchronized void cancelTimeout(CommandRequest command) {
        if (command == null) {
            return;
        }

        Iterator<PendingTimeout> iterator = pendingCommands.iterator();
        while (iterator.hasNext()) {
            PendingTimeout pending = iterator.next();
            // Identity match. Only the first entry holding this instance is removed, and nothing
            // is reported or quarantined.
            if (pending.command == command) {
                if (pending.task != null) {
                    scheduler.removeCallbacks(pending.task);
                }
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Drops the pending timeout of the command and reports it as timed out right away.
     */
    public void expireTimeout(CommandRequest command) {
        CRPCommandTimeoutInfo timeoutInfo = null;
        synchronized (this) {
            if (command == null) {
                return;
            }

            Iterator<PendingTimeout> iterator = pendingCommands.iterator();
            while (iterator.hasNext()) {
                PendingTimeout pending = iterator.next();
                if (pending.command != command) {
                    continue;
                }
                if (pending.task != null) {
                    scheduler.removeCallbacks(pending.task);
                }
                iterator.remove();
                // Unlike onTimeout, this path does not quarantine the command, so a late response
                // for it is not blocked.
                timeoutInfo = pending.command.toTimeoutInfo();
                break;
            }
        }
        if (timeoutInfo != null) {
            CRPCommandTimeoutInfo info = timeoutInfo;
            // The delivery goes through notifyTimeout, which drops it if the generation or
            // sequence changed before it runs.
            scheduler.postDelayed(() -> notifyTimeout(command, info), 0);
        }
    }

    public boolean cancelMatchingTimeout(long generation, long sequence, byte[] response) {
        // A null key means the response is not recognised, and nothing is cancelled.
        String responseMatchKey = CommandEncoder.encodeResponse(response);
        if (responseMatchKey == null) {
            return false;
        }

        PendingTimeout pending = null;
        synchronized (this) {
            // A response that matches a quarantined command in this slot counts as late and
            // cancels nothing, even if a pending entry would match it.
            if (hasQuarantine(generation, sequence, responseMatchKey)) {
                return false;
            }

            Iterator<PendingTimeout> iterator = pendingCommands.iterator();
            while (iterator.hasNext()) {
                PendingTimeout candidate = iterator.next();
                if (candidate.generation != generation || candidate.sequence != sequence) {
                    continue;
                }
                // Only the first matching entry in list order is removed.
                if (candidate.command.matches(responseMatchKey)) {
                    pending = candidate;
                    iterator.remove();
                    break;
                }
            }
        }
        if (pending != null) {
            // The scheduler is called after the lock is released. If the task runs anyway,
            // onTimeout finds the entry gone from the list and does nothing.
            if (pending.task != null) {
                scheduler.removeCallbacks(pending.task);
            }
            log("cancel command response timeout: " + pending.command.getName());
            return true;
        }
        return false;
    }

    public void onCommandResponse(long generation, long sequence, byte[] response) {
        // Same as cancelMatchingTimeout, with the result dropped.
        cancelMatchingTimeout(generation, sequence, response);
    }

    public void cancelWithSequence(long generation, byte[] response) {
        // Matches against the current sequence, so only responses for commands of the present slot
        // can cancel.
        cancelMatchingTimeout(generation, getSequence(), response);
    }

    public synchronized ClaimedCommand claimCommand(long generation, long sequence, byte[] response) {
        String responseMatchKey = CommandEncoder.encodeResponse(response);
        // Uses the same matching rules as cancelMatchingTimeout, but the lookup and the removal
        // happen in one lock hold.
        if (responseMatchKey == null || hasQuarantine(generation, sequence, responseMatchKey)) {
            return null;
        }

        Iterator<PendingTimeout> iterator = pendingCommands.iterator();
        while (iterator.hasNext()) {
            PendingTimeout candidate = iterator.next();
            if (candidate.generation != generation || candidate.sequence != sequence) {
                continue;
            }
            if (candidate.command.matches(responseMatchKey)) {
                iterator.remove();
                if (candidate.task != null) {
                    scheduler.removeCallbacks(candidate.task);
                }
                // The entry is now off the list with no deadline. completeClaim turns it into a
                // reported, quarantined timeout, and completeClaimedCommand only marks it done.
                return new ClaimedCommand(candidate);
            }
        }
        return null;
    }

    public void completeClaim(ClaimedCommand claim) {
        CommandRequest command;
        CRPCommandTimeoutInfo timeoutInfo;
        synchronized (this) {
            // The completed flag makes completeClaim and completeClaimedCommand act once per
            // claim, whichever runs first.
            if (claim == null || claim.completed) {
                return;
            }
            claim.completed = true;
            quarantine(claim.pending);
            command = claim.pending.command;
            timeoutInfo = command.toTimeoutInfo();
        }
        // The report goes through notifyTimeout, so it is dropped if the slot moved on before it
        // runs.
        scheduler.postDelayed(() -> notifyTimeout(command, timeoutInfo), 0);
    }

    public synchronized void completeClaimedCommand(ClaimedCommand claim) {
        if (claim == null || claim.completed) {
            return;
        }
        claim.completed = true;
        log("complete claimed command response: " + claim.pending.command.getName());
    }

    public synchronized void acknowledgeGeneration(long generation) {
        // Clears pending and quarantined entries of the given generation only. Acknowledging
        // generation 1 while generation 2 is current clears the generation-1 leftovers and leaves
        // the sequence unchanged.
        clearCommands(generation, false);
        if (generation == this.generation) {
            sequence++;
        }
    }

    public synchronized void invalidateSequence() {
        // Drops entries of every generation before moving to the next sequence, unlike
        // advanceSequence, which clears only the current generation.
        clearCommands(0, true);
        sequence++;
    }

    public void reportTimeout(CRPCommandTimeoutInfo timeoutInfo) {
        CRPCommandResponseTimeoutListener listener;
        synchronized (this) {
            listener = timeoutListener;
        }
        // No slot check here: the info goes straight to the listener on the caller's thread, or
        // nowhere if no listener is set.
        deliverTimeout(listener, timeoutInfo);
    }

    public synchronized void advanceSequence() {
        // Clears the current generation's entries first, so none of their deadlines from the old
        // sequence can fire.
        clearCommands(generation, false);
        sequence++;
    }

    /**
     * 响应超时触发
     */
    private void onTimeout(PendingTimeout pending) {
        CRPCommandResponseTimeoutListener listener;
        CRPCommandTimeoutInfo timeoutInfo;
        synchronized (this) {
            // Returns false when the entry was already cancelled, claimed, replaced or cleared, so
            // a task that ran despite removeCallbacks reports nothing.
            if (!pendingCommands.remove(pending)) {
                return;
            }
            // The quarantine starts now and lasts as long as this entry's own timeout.
            quarantine(pending);
            listener = timeoutListener;
            timeoutInfo = pending.command.toTimeoutInfo();
        }
        log("command response timeout: " + timeoutInfo.getCommandName());
        deliverTimeout(listener, timeoutInfo);
    }

    private void notifyTimeout(CommandRequest command, CRPCommandTimeoutInfo timeoutInfo) {
        CRPCommandResponseTimeoutListener listener;
        synchronized (this) {
            // Drops delayed reports for commands whose generation or sequence is no longer
            // current.
            if (!isCurrent(command)) {
                return;
            }
            listener = timeoutListener;
        }
        deliverTimeout(listener, timeoutInfo);
    }

    private void notifyQuarantineExpired(CommandRequest command) {
        CRPCommandResponseTimeoutListener listener;
        synchronized (this) {
            // Reports only while the command is still current and its payload is still
            // quarantined; once released, the rejected command gets no report.
            if (!isCurrent(command) || !isQuarantined(command)) {
                return;
            }
            listener = timeoutListener;
        }
        deliverTimeout(listener, command.toTimeoutInfo());
    }

    private boolean isCurrent(CommandRequest command) {
        // The caller must hold the lock. This is the same slot test that prepareCommand applies.
        return command != null && command.getOffset() != 0 && command.getOffset() == generation
                && command.getCount() == sequence;
    }

    private void deliverTimeout(CRPCommandResponseTimeoutListener listener,
            CRPCommandTimeoutInfo timeoutInfo) {
        if (listener != null) {
            // Every caller in this class invokes it outside the lock.
            listener.onCommandResponseTimeout(timeoutInfo);
        }
    }

    private void clearCommands(long generation, boolean allGenerations) {
        // With allGenerations true, the generation argument is ignored. Each removed entry also
        // has its scheduled task cancelled, and the caller must hold the lock.
        Iterator<PendingTimeout> iterator = pendingCommands.iterator();
        while (iterator.hasNext()) {
            PendingTimeout pending = iterator.next();
            if (allGenerations || pending.generation == generation) {
                if (pending.task != null) {
                    scheduler.removeCallbacks(pending.task);
                }
                iterator.remove();
            }
        }
        Iterator<QuarantinedCommand> quarantineIterator = quarantinedCommands.iterator();
        while (quarantineIterator.hasNext()) {
            QuarantinedCommand quarantined = quarantineIterator.next();
            if (allGenerations || quarantined.generation == generation) {
                scheduler.removeCallbacks(quarantined.task);
                quarantineIterator.remove();
            }
        }
    }

    private boolean hasQuarantine(long generation, long sequence, String responseMatchKey) {
        // Matches by response key through matches, while isQuarantined matches by payload. Both
        // are limited to one generation and sequence.
        for (QuarantinedCommand quarantined : quarantinedCommands) {
            if (quarantined.generation == generation && quarantined.sequence == sequence
                    && quarantined.command.matches(responseMatchKey)) {
                return true;
            }
        }
        return false;
    }

    private boolean isQuarantined(CommandRequest command) {
        for (QuarantinedCommand quarantined : quarantinedCommands) {
            if (quarantined.generation == command.getOffset()
                    && quarantined.sequence == command.getCount()
                    && quarantined.signature.equals(command.getPayload())) {
                return true;
            }
        }
        return false;
    }

    private void removePendingCommand(CommandRequest command) {
        String commandMatchKey = command.getMatchKey();
        // Commands without a match key never replace earlier entries.
        if (commandMatchKey == null) {
            return;
        }

        Iterator<PendingTimeout> iterator = pendingCommands.iterator();
        while (iterator.hasNext()) {
            PendingTimeout pending = iterator.next();
            if (pending.generation != command.getOffset()
                    || pending.sequence != command.getCount()
                    || !commandMatchKey.equals(pending.command.getMatchKey())) {
                continue;
            }

            if (pending.task != null) {
                scheduler.removeCallbacks(pending.task);
            }
            iterator.remove();
        }
    }

    private void quarantine(PendingTimeout pending) {
        // An older quarantine of the same slot and payload is dropped and its release cancelled,
        // so the window restarts rather than ending early.
        Iterator<QuarantinedCommand> iterator = quarantinedCommands.iterator();
        while (iterator.hasNext()) {
            QuarantinedCommand quarantined = iterator.next();
            if (quarantined.generation == pending.generation
                    && quarantined.sequence == pending.sequence
                    && quarantined.signature.equals(pending.command.getPayload())) {
                scheduler.removeCallbacks(quarantined.task);
                iterator.remove();
            }
        }
        QuarantinedCommand quarantined = new QuarantinedCommand(
                pending.generation, pending.sequence, pending.command);
        quarantined.task = () -> releaseQuarantine(quarantined);
        quarantinedCommands.add(quarantined);
        // The release runs after the pending entry's timeout, which is 5000 ms with the default
        // setting.
        scheduler.postDelayed(quarantined.task, pending.timeoutMs);
    }

    /**
     * Synchronized because it runs from the scheduler, outside any caller's lock.
     */
    private synchronized void releaseQuarantine(QuarantinedCommand quarantined) {
        quarantinedCommands.remove(quarantined);
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    /**
     * Size read under the lock, for checks within the package.
     */
    synchronized int getPendingCount() {
        return pendingCommands.size();
    }

    synchronized int getQuarantinedCount() {
        return quarantinedCommands.size();
    }

    /**
     * Delayed-task abstraction used for every deadline and release. removeCallbacks is always
     * given the same Runnable instance that was posted.
     */
    interface Scheduler {
        void postDelayed(Runnable runnable, long delayMillis);

        void removeCallbacks(Runnable runnable);
    }

    private static class HandlerScheduler implements Scheduler {

        /**
         * Created lazily on the main looper, so every posted task runs on the main thread.
         */
        private Handler handler;

        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            getHandler().postDelayed(runnable, delayMillis);
        }

        @Override
        public synchronized void removeCallbacks(Runnable runnable) {
            // Before the first post there is nothing to remove, so no Handler is created here.
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }

        private synchronized Handler getHandler() {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            return handler;
        }
    }

    interface Logger {
        void log(String message);
    }

    private static class BleLogger implements Logger {

        @Override
        public void log(String message) {
            BleLog.i(message);
        }
    }

    private static class InstanceHolder {

        /**
         * The holder class is initialised on the first getInstance call, which the JVM does once
         * and thread-safely.
         */
        private static final CommandResponseTimeoutManager instance =
                new CommandResponseTimeoutManager();
    }

    private CommandResponseTimeoutManager() {
        this(new HandlerScheduler(), new BleLogger());
    }

    /**
     * Compared by identity because equals is not overridden; onTimeout relies on this to remove
     * exactly its own entry.
     */
    private static class PendingTimeout {
        final long generation;
        final long sequence;
        final CommandRequest command;
        final long timeoutMs;
        /**
         * Null until startTimeout schedules it; a non-null value marks the deadline as running.
         */
        Runnable task;

        PendingTimeout(long generation, long sequence, CommandRequest command, long timeoutMs) {
            this.generation = generation;
            this.sequence = sequence;
            this.command = command;
            this.timeoutMs = timeoutMs;
        }
    }

    private static class QuarantinedCommand {
        final long generation;
        final long sequence;
        final CommandRequest command;
        /**
         * Payload captured at quarantine time, which isQuarantined and quarantine compare with
         * equals.
         */
        final String signature;
        /**
         * The release task, kept so that clearCommands and a re-quarantine can cancel it.
         */
        Runnable task;

        QuarantinedCommand(long generation, long sequence, CommandRequest command) {
            this.generation = generation;
            this.sequence = sequence;
            this.command = command;
            this.signature = command.getPayload();
        }
    }

    /**
     * Opaque handle returned by claimCommand. Callers cannot read the entry and can only pass the
     * handle back.
     */
    public static final class ClaimedCommand {

        private final PendingTimeout pending;
        /**
         * Set by the first completion call; later calls on the same claim return at once.
         */
        private boolean completed;

        private ClaimedCommand(PendingTimeout pending) {
            this.pending = pending;
        }
    }
}
