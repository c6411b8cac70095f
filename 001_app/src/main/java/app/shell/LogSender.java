package app.shell;

import app.shell.ipc.ShellHandler;

import com.dorsazo.module.shell.ShellData;

import task.ColorTempTable;

public final class LogSender {
    public final String id;
    public final String tag;
    public final ShellHandler logger;

    public LogSender(String idPrefix, String tag, ShellHandler logger) {
        // The id ends with this instance's hash code, which keeps senders sharing a prefix mostly
        // apart.
        this.id = ColorTempTable.concatToBuilder(idPrefix, "#").append(hashCode()).toString();
        this.tag = tag;
        this.logger = logger;
    }

    public void info(String message) {
        // The boolean marks errors. Only logWithData attaches data.
        logger.handleModule(tag, id, false, message, null);
    }

    public void error(String message) {
        logger.handleModule(tag, id, true, message, null);
    }

    public void logWithData(String message, ShellData data) {
        logger.handleModule(tag, id, false, message, data);
    }

    /**
     * The console the command was typed in; replies go back to it.
     */
    public String getConsoleId() {
        return tag;
    }

    public void reply(String message) {
        info(message);
    }

    public void send(String message) {
        info(message);
    }
}
