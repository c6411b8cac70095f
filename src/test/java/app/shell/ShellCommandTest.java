package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.console.BlockingConsole;
import app.console.RemoteCallbackService;
import app.openapi.ShellCallbackStub;
import app.runtime.AppGlobals;
import app.shell.ipc.ShellModuleProxy;
import cmds.EnvCmd;
import cmds.KvCmd;
import cmds.SettingsCmd;
import cmds.UptimeCmd;
import com.dorsazo.module.shell.CmdInfo;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import shell.ExitCmd;
import shell.HelpCmd;
import shell.ListCmd;

/**
 * Typed lines through the console router into the "server" and "dev" shells, registered the way
 * ServerApp does it (without booting the server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShellCommandTest {
    private static final ExecutorService SHELL = Executors.newSingleThreadExecutor();
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    @Before
    public void setUp() {
        AppGlobals.setAppContext(RuntimeEnvironment.getApplication());
        ShellDomain dc = ShellDomain.get("default");
        ShellDomain ec = ShellDomain.get("dev");
        ShellDomain.start(dc, "server", SHELL);
        ShellDomain.start(ec, "dev", SHELL);
        dc.addCmd(HelpCmd.instance);
        dc.addCmd(new ListCmd());
        dc.addCmd(new ExitCmd());
        ec.addCmd(new UptimeCmd());
        ec.addCmd(new SettingsCmd(SettingsCmd.INFO));
        ec.addCmd(new KvCmd(KvCmd.INFO));
        ec.addCmd(new EnvCmd(EnvCmd.INFO));
        ec.addCmd(new ExecCmd(ExecCmd.INFO, IO));
    }

    @After
    public void abortLeftovers() {
        ShellDomain.abortAction(-1, "test end");
    }

    /** Waits (at most 5 s) until n long actions are listed. */
    private static boolean waitActions(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (ShellDomain.actionList().size() != n && System.currentTimeMillis() < end) Thread.sleep(20);
        return ShellDomain.actionList().size() == n;
    }

    private static BlockingConsole console(String id) {
        return new BlockingConsole(id, 300L, 15_000L);
    }

    @Test
    public void helpListsRegisteredCommands() {
        String out = console("c-help").run("help");
        assertTrue(out, out.contains("[server]\n") && out.contains("\n  help: Show commands\n"));
        assertTrue(out, out.contains("  exit: Abort running actions"));
        assertTrue(out, out.contains("[dev]"));
        assertTrue(out, out.contains("  uptime: Show uptime"));
        assertTrue(out, out.contains("  kv: Read or write the key-value store"));
        String one = console("c-help").run("help settings");
        assertTrue(one, one.startsWith("settings: Read or change android settings\nsettings <get/put/delete>"));
    }

    @Test
    public void unknownCommandAndMissingArgumentGiveUsage() {
        String unknown = console("c-bad").run("nosuch 1 2");
        assertTrue(unknown, unknown.startsWith("E: Unknown command: nosuch\n[server]\n"));
        assertTrue(unknown, unknown.contains("  list: List running actions"));
        String missing = console("c-bad").run("settings get system");
        assertEquals(new SettingsCmd(SettingsCmd.INFO).getHelp(), missing);
        String kv = console("c-bad").run("dev kv get");
        assertTrue(kv, kv.startsWith("kv: Read or write the key-value store\nkv <get/put> <key> [value]"));
        String exit = console("c-bad").run("exit x");
        assertEquals("E: Wrong action num: x", exit);
    }

    @Test
    public void devCommandsAnswer() {
        BlockingConsole c = console("c-dev");
        String up = c.run("uptime");
        assertTrue(up, up.startsWith("system: ") && up.contains("\nserver: ") && up.contains("\nload: "));
        assertEquals("shell.test <- a b", c.run("kv put shell.test \"a b\""));
        assertEquals("shell.test = a b", c.run("dev:kv get shell.test"));
        assertEquals("hi there\n", c.run("exec echo hi there"));
        String env = c.run("env PATH");
        assertTrue(env, java.util.Arrays.asList(env.split("\n")).contains("PATH=" + System.getenv("PATH")));
    }

    /** "exit <num>" ends a running "exec", child processes of its shell included. */
    @Test(timeout = 20_000)
    public void exitAbortsLongCommand() throws Exception {
        int before = ShellDomain.actionList().size();
        Future<String> run = Executors.newSingleThreadExecutor().submit(() -> console("c-long").run("exec sleep 20"));
        assertTrue(waitActions(before + 1));
        String list = console("c-exit").run("list");
        assertTrue(list, list.contains("exec/c-long: sleep 20"));
        String index = String.valueOf(ShellDomain.actionList().size() - 1);
        assertEquals("Abort 1 action(s)", console("c-exit").run("exit " + index));
        String out = run.get(10, TimeUnit.SECONDS);
        assertTrue(out, out.startsWith("E: Abort by c-exit"));
        assertTrue(waitActions(before));
    }

    /** A client app registers its domain through the shell module's binder and answers a typed line. */
    @Test
    public void remoteAppDomainAnswersLine() {
        RemoteCallbackService service = new RemoteCallbackService();
        service.attachContext(RuntimeEnvironment.getApplication());
        ShellModuleProxy module = new ShellModuleProxy();
        module.remote = service.getBinder();

        IpcConsole app = new IpcConsole(new IpcConsole.Host("demoapp"), module);
        app.shellListener = (console, consoleId, domain, cmd, args) -> {
            if (!cmd.equals("greet")) return "no such cmd " + cmd;
            // the reply goes back through the shell module; an answer returned is shown as well
            console.handleModule(consoleId, domain + "/" + cmd, false, "hello " + String.join(",", args), null);
            return null;
        };
        module.registerCallback("demoapp", new ShellCallbackStub(app));
        module.sendCommand("demoapp", new CmdInfo("greet", "Say hello", "greet <name>"));

        String help = console("c-remote").run("help");
        assertTrue(help, help.contains("[demoapp]\n  greet: Say hello"));
        assertEquals("hello bob,amy", console("c-remote").run("demoapp greet bob amy"));
        assertEquals("no such cmd other", console("c-remote").run("demoapp:other"));
    }

    /** At most three long actions run at once; "exit all" ends them all, and then finds none. */
    @Test(timeout = 20_000)
    public void actionLimitAndExitAll() throws Exception {
        assertEquals("E: No action aborted", console("c-all").run("exit all"));
        ExecutorService pool = Executors.newCachedThreadPool();
        java.util.List<Future<String>> runs = new java.util.ArrayList<>();
        for (int i = 0; i < ShellDomain.MAX_ACTIONS; i++) {
            String id = "c-run" + i;
            runs.add(pool.submit(() -> console(id).run("exec sleep 20")));
        }
        assertTrue(waitActions(ShellDomain.MAX_ACTIONS));
        String refused = console("c-more").run("exec sleep 1");
        assertTrue(refused, refused.startsWith("E: Too many action running") && refused.contains("exec/c-run2: sleep 20"));
        assertEquals("Abort 3 action(s)", console("c-all").run("exit all"));
        for (Future<String> f : runs) {
            String out = f.get(10, TimeUnit.SECONDS);
            assertTrue(out, out.startsWith("E: Abort by c-all"));
        }
        assertTrue(waitActions(0));
        pool.shutdown();
    }

    /** The adb console: `am broadcast -a sample.dev.cmd --es cmd "<line>"`, replies logged as shell-adb. */
    @Test
    public void adbBroadcastRunsLine() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        app.console.AdbConsole.register(ctx);
        ctx.sendBroadcast(new android.content.Intent("sample.dev.cmd").putExtra("cmd", "dev kv get adb_test"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        long end = System.currentTimeMillis() + 5_000;
        java.util.List<org.robolectric.shadows.ShadowLog.LogItem> logs;
        while ((logs = org.robolectric.shadows.ShadowLog.getLogsForTag("shell-adb")).isEmpty()
                && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("\\[kv#\\d+] adb_test = null"));
    }

    /** When the remote app dies, its domain's commands leave help and its lines are refused. */
    @Test
    public void remoteDomainGoneWhenAppDies() throws Exception {
        RemoteCallbackService service = new RemoteCallbackService();
        service.attachContext(RuntimeEnvironment.getApplication());
        ShellModuleProxy module = new ShellModuleProxy();
        module.remote = service.getBinder();
        IpcConsole app = new IpcConsole(new IpcConsole.Host("gone"), module);
        app.shellListener = (console, consoleId, domain, cmd, args) -> "alive";
        ShellCallbackStub callback = new ShellCallbackStub(app);
        module.registerCallback("gone", callback);
        module.sendCommand("gone", new CmdInfo("ping", "Answer alive"));
        assertEquals("alive", console("c-gone").run("gone ping"));

        new app.console.DomainDeathRecipient(service, "gone", callback).binderDied();
        assertTrue(console("c-gone").run("help").indexOf("Answer alive") < 0);
        String out = console("c-gone").run("gone ping");
        assertTrue(out, out.startsWith("E: Unknown command: ping\n[gone]"));
    }
}
