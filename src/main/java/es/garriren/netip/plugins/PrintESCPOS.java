/*
 * Queues printer actions and renders them, in insertion order, as one ESC/POS byte stream into a
 * caller-supplied buffer. print resets the printer, writes a RESTORE action, drains the queue by
 * writing each action, then writes RESTORE again. Failures are gathered into a newline-separated
 * text instead of being thrown, so one bad action does not stop the rest.
 */
package es.garriren.netip.plugins;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrintESCPOS
{
    /**
     * Pending actions; print empties it, so the same object prints nothing more until actions are
     * added again.
     */
    private final List<PrintESCPOSAction> list;

    public PrintESCPOS()
    {
        list = new ArrayList<>();
    }

    public void add(PrintESCPOSAction action)
    {
        list.add(action);
    }

    public void add(PrintESCPOSAction[] action)
    {
        list.addAll(Arrays.asList(action));
    }

    /**
     * Returns an empty string when every step succeeds, otherwise one error line per failed step.
     */
    public String print(ByteArrayOutputStream out)
    {
        StringBuilder errors = new StringBuilder();

        // Initial Printer config
        try {
            // ESC followed by "@" resets the printer; if even this fails, nothing else is
            // attempted.
            out.write(0x1B);
            out.write("@".getBytes());
        } catch (Exception e) {
            errors.append("[ERROR_INITIALIZING][" + e.getMessage() + "]");
            return errors.toString();
        }

        // Launch a Restore action
        try {
            // Puts a known base state ahead of the caller's actions; a failure here is recorded
            // but printing continues.
            new PrintESCPOSAction(PrintESCPOSAction.ACTIONS.RESTORE, "").write(out);
        } catch (Exception e) {
            if (errors.length() > 0) { errors.append("\n"); }
            errors.append("[ERROR_RESTORE_BEGIN][" + e.getMessage() + "]");
        }

        // Launch all actions
        while (list.size() > 0) {
            try {
                // Removing from the head keeps queue order and consumes the action; a failing
                // action's exception text is logged and the loop moves on.
                list.remove(0).write(out);
            } catch (Exception exception) {
                if (errors.length() > 0) { errors.append("\n"); }
                errors.append(exception);
            }
        }

        // Launch a Restore action
        try {
            // Resets styles again so later jobs do not inherit settings left by this job.
            new PrintESCPOSAction(PrintESCPOSAction.ACTIONS.RESTORE, "").write(out);
        } catch (Exception e) {
            if (errors.length() > 0) { errors.append("\n"); }
            errors.append("[ERROR_RESTORE_END][" + e.getMessage() + "]");
        }

        return errors.toString();
    }
}
