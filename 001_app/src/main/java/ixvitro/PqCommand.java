/*
 * Shell module that registers the display picture-quality command and keeps a PqData preset to
 * default values; describe renders any PqData as one line listing its ten fields in braces.
 */
package ixvitro;

import app.bridge.ServiceFactory;
import app.core.ShellCommand;
import app.lang.LazyValue;
import app.runtime.BaseModule;
import app.shell.ShellDomain;

import com.dorsazo.module.shell.CmdInfo;
import com.mstar.android.tvapi.common.vo.PqData;

public final class PqCommand extends BaseModule {
    /**
     * Built once in the static initializer as a LazyValue over a ServiceFactory created with 29.
     */
    public static final LazyValue defaults;

    static {
        ServiceFactory factory = new ServiceFactory(29);
        defaults = new LazyValue(factory);
    }

    public final PqData pqData;

    /**
     * Defaults put the four picture controls at 50, mid-range of the 0-100 span given in the help
     * text, and the six gains and offsets at 128, near the middle of 0-255.
     */
    public PqCommand() {
        this.pqData = new PqData();
        this.pqData.bri = 50;
        this.pqData.con = 50;
        this.pqData.satu = 50;
        this.pqData.hue = 50;
        this.pqData.redGain = 128;
        this.pqData.greenGain = 128;
        this.pqData.blueGain = 128;
        this.pqData.redOffset = 128;
        this.pqData.greenOffset = 128;
        this.pqData.blueOffset = 128;
    }

    /**
     * Null data yields the text "null"; for the constructor defaults the output begins {bri:50,
     * con:50, satu:50, hue:50, redGain:128 and ends with blueOffset:128}.
     */
    public static final String describe(PqCommand param, PqData data) {
        if (data == null) {
            return "null";
        }
        int bri = data.bri;
        int con = data.con;
        int satu = data.satu;
        int hue = data.hue;
        int redGain = data.redGain;
        int greenGain = data.greenGain;
        int blueGain = data.blueGain;
        int redOffset = data.redOffset;
        int greenOffset = data.greenOffset;
        int blueOffset = data.blueOffset;
        StringBuilder path = new StringBuilder();
        path.append("{bri:");
        path.append(bri);
        path.append(", con:");
        path.append(con);
        path.append(", satu:");
        path.append(satu);
        path.append(", hue:");
        path.append(hue);
        path.append(", redGain:");
        path.append(redGain);
        path.append(", greenGain:");
        path.append(greenGain);
        path.append(", blueGain:");
        path.append(blueGain);
        path.append(", redOffset:");
        path.append(redOffset);
        path.append(", greenOffset:");
        path.append(greenOffset);
        path.append(", blueOffset:");
        path.append(blueOffset);
        path.append("}");
        return path.toString();
    }

    @Override
    public final void init() {
        CmdInfo desc;
        ShellCommand cmd;
        // Usage lines list each option with its accepted range, followed by the reset flag.
        desc = new CmdInfo("mstar-display", "Config mstar display pq", new String[]{"mstar-display [-option value] [--reset]", "-bri: brightness, 0-100", "-con: contrast, 0-100", "-satu: saturation, 0-100", "-hue: hue, 0-100", "-redGain: red gain, 0-255", "-greenGain: green gain, 0-255", "-blueGain: blue gain, 0-255", "-redOffset: red offset, 0-255", "-greenOffset: green offset, 0-255", "-blueOffset: blue offset, 0-255", "--reset: reset to default",});
        cmd = new ShellCommand(this, desc);
        // Registration happens only here, so the command is reachable through the shell registry
        // only after init has run.
        ShellDomain.REGISTRY.subDomain("earl").registerHandler(cmd);
    }
}
