/*
 * A FunctionBinding whose apply picks one of several unrelated actions by kind. These actions
 * append a formatted log record to a size-capped circular file, pass network interface and route
 * events to observers, and play a fade-and-grow animation on a view. Each branch casts the decoder
 * to SingleValueState and takes its argument from value.
 */
package app.pkg2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.net.RouteInfo;
import android.util.Log;
import android.view.View;

import adb.PackageInstallObserver;
import adb.NetworkManagementService;
import adb.PackageDeleteObserver;

import app.binding.FunctionBinding;
import ashy.earl.common.util.ListenerList;
import ashy.earl.common.util.SnapshotIterator;
import app.binding.ParcelDecoder;
import app.binding.SingleValueState;
import app.media.AnimationEndListener;
import app.media.KeySequenceHandler;
import app.network.NetworkChangeWorkaround;
import app.network.NetworkListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Locale;

public final class FileLogAction extends FunctionBinding {
    /**
     * Selects the branch apply runs; fixed by the constructor.
     */
    public final int kind;

    @Override
    public final Object apply(Object target, ParcelDecoder decoder) {
        switch (kind) {
            case 0: {
                // Appends one LogRecord to the holder's file, treating the region from offset 7 up
                // to maxSize as a ring; the record is finished on the normal path and also when
                // the file cannot be opened.
                ServiceHolder self = (ServiceHolder) target;
                LogRecord task = (LogRecord) ((SingleValueState) decoder).value;
                RandomAccessFile currentFile = self.file;
                int maxSizeInKb = self.maxSize;
                // The file is opened on the first record and kept in the holder, so the stored
                // position is read only once per holder.
                if (currentFile == null) {
                    RandomAccessFile file;
                    try {
                        file = new RandomAccessFile(self.path, "rw");
                        self.file = file;
                    } catch (IOException ex) {
                        task.finish();
                        return null;
                    }
                    long position;
                    // The first line of the file stores the write position as decimal text; a
                    // missing or unparsable line gives 0.
                    try {
                        file.seek(0);
                        position = Long.valueOf(self.file.readLine());
                    } catch (IOException | NumberFormatException ex) {
                        position = 0L;
                    }
                    self.position = position;
                    // A position of zero or less, or beyond maxSize, discards the stored state:
                    // setLength(7) is called, the char 10 is written as two bytes, and writing
                    // restarts at offset 7.
                    if (position <= 0 || position > maxSizeInKb) {
                        self.setLength(7);
                        try {
                            self.file.writeChar(10);
                            self.position = 7L;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                Object[] args = new Object[13];

                // Calendar fields read are YEAR, MONTH (zero-based, hence the +1), DAY_OF_MONTH,
                // HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
                Calendar calendar = self.calendar;
                calendar.setTimeInMillis(task.timeMillis);
                args[0] = Integer.valueOf(calendar.get(1));
                args[1] = Integer.valueOf(calendar.get(2) + 1);
                args[2] = Integer.valueOf(calendar.get(5));
                args[3] = Integer.valueOf(calendar.get(11));
                args[4] = Integer.valueOf(calendar.get(12));
                args[5] = Integer.valueOf(calendar.get(13));
                args[6] = Integer.valueOf(calendar.get(14));
                args[7] = LogRecord.levelName(task.level);
                args[8] = task.processId;
                args[9] = task.threadId;
                args[10] = task.tag;
                args[11] = task.message;

                // A throwable adds a newline and its stack trace after the message; without one
                // nothing is added.
                Throwable throwable = task.throwable;
                String throwableStrip;

                if (throwable == null) {
                    throwableStrip = "";
                } else {
                    throwableStrip = "\n" + Log.getStackTraceString(throwable);
                }

                args[12] = throwableStrip;

                // The fixed locale keeps number formatting independent of the device; pid and tid
                // are left-aligned in four columns, so pid 812 prints as "812 ".
                String format = String.format(Locale.CHINA,
                        "- %04d/%02d/%02d-%02d:%02d:%02d.%03d %s %-4d/%-4d %s: %s%s\n", args);

                // getBytes uses the platform default charset, so every length below counts bytes,
                // not characters.
                byte[] bytes = format.getBytes();
                // wrap around to just past the 7-byte header once the file is full
                if (self.position >= maxSizeInKb) {
                    self.position = 7L;
                    try {
                        self.file.seek(7);
                    } catch (IOException acc) {
                    }
                }
                // A record that would pass maxSize is split: the bytes that fit go at the current
                // position and the rest continue at offset 7. Example: maxSize 1000, position 980
                // and a 50-byte record write 20 bytes at 980 and 30 at 7, then the separator, and
                // setLength receives 37.
                long nextSize = bytes.length + self.position;

                if (nextSize > maxSizeInKb) {
                    int tailSize = (int)(maxSizeInKb - self.position);
                    try {
                        self.file.seek(self.position);
                        self.file.write(bytes, 0, tailSize);
                        self.file.seek(7L);
                        self.file.write(bytes, tailSize, bytes.length - tailSize);
                        self.file.write(ServiceHolder.separator);
                        self.setLength(bytes.length - tailSize + 7);
                    } catch (IOException exc) {
                        exc.printStackTrace();
                    }
                } else {
                    // Otherwise the record and separator are written in place and setLength
                    // receives position plus record length, for example 100 + 40 = 140.
                    try {
                        self.file.seek(self.position);
                        self.file.write(bytes);
                        self.file.write(ServiceHolder.separator);
                        self.setLength(self.position + bytes.length);
                    } catch (IOException exc) {
                        exc.printStackTrace();
                    }
                }
                task.finish();
                return null;
            }
            // Cases 1 to 4 walk the observers through a SnapshotIterator over the list; an empty
            // list skips the walk, and each listener visited produces one debug line when a logger
            // is installed.
            case 1: {
                NetworkManagementService self = (NetworkManagementService) target;
                String interfaceName = (String) ((SingleValueState) decoder).value;
                ListenerList observerList = self.observers;
                if (!observerList.listeners.isEmpty()) {
                    SnapshotIterator iterator = new SnapshotIterator(observerList);
                    while (iterator.hasNext()) {
                        NetworkListener listener = (NetworkListener) iterator.next();
                        // getClass throws NullPointerException for a null entry and otherwise has
                        // no effect.
                        listener.getClass();
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("workaround", "NetworkChangeWorkaround~ interfaceAdded, iface:" + interfaceName);
                        }
                    }
                }
                break;
            }
            case 2: {
                NetworkManagementService self = (NetworkManagementService) target;
                String interfaceName = (String) ((SingleValueState) decoder).value;
                ListenerList observerList = self.observers;
                if (!observerList.listeners.isEmpty()) {
                    SnapshotIterator iterator = new SnapshotIterator(observerList);
                    while (iterator.hasNext()) {
                        NetworkListener listener = (NetworkListener) iterator.next();
                        listener.getClass();
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("workaround", "NetworkChangeWorkaround~ interfaceRemoved, iface:" + interfaceName);
                        }
                    }
                }
                break;
            }
            // Route events also call scheduleNetworkCheck once for each listener visited, so with
            // no listeners no check is scheduled.
            case 3: {
                NetworkManagementService self = (NetworkManagementService) target;
                RouteInfo routeInfo = (RouteInfo) ((SingleValueState) decoder).value;
                ListenerList observerList = self.observers;
                if (!observerList.listeners.isEmpty()) {
                    SnapshotIterator iterator = new SnapshotIterator(observerList);
                    while (iterator.hasNext()) {
                        NetworkListener listener = (NetworkListener) iterator.next();
                        listener.getClass();
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("workaround", "NetworkChangeWorkaround~ routeRemoved, routeInfo:" + routeInfo);
                        }
                        NetworkChangeWorkaround.INSTANCE.scheduleNetworkCheck();
                    }
                }
                break;
            }
            case 4: {
                NetworkManagementService self = (NetworkManagementService) target;
                RouteInfo routeInfo = (RouteInfo) ((SingleValueState) decoder).value;
                ListenerList observerList = self.observers;
                if (!observerList.listeners.isEmpty()) {
                    SnapshotIterator iterator = new SnapshotIterator(observerList);
                    while (iterator.hasNext()) {
                        NetworkListener listener = (NetworkListener) iterator.next();
                        listener.getClass();
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logDebug("workaround", "NetworkChangeWorkaround~ routeUpdated, routeInfo:" + routeInfo);
                        }
                        NetworkChangeWorkaround.INSTANCE.scheduleNetworkCheck();
                    }
                }
                break;
            }
            case 5: {
                PackageDeleteObserver self = (PackageDeleteObserver) target;
                Intent request = (Intent) ((SingleValueState) decoder).value;
                self.getClass();
                break;
            }
            case 6: {
                PackageInstallObserver self = (PackageInstallObserver) target;
                Intent request = (Intent) ((SingleValueState) decoder).value;
                self.getClass();
                break;
            }
            default: {
                // Any kind other than 0 to 6 lands here; a null view does nothing.
                KeySequenceHandler self = (KeySequenceHandler) target;
                View view = (View) ((SingleValueState) decoder).value;
                self.getClass();
                if (view == null) {
                    return null;
                }
                // The view's tag holds the animator from the previous run, which is cancelled so
                // two runs do not animate the same view together; a tag of another type fails this
                // cast.
                Animator existingAnimator = (ObjectAnimator) view.getTag();
                if (existingAnimator != null) {
                    existingAnimator.cancel();
                }
                // Alpha goes from 1 to 0 while both scales grow from 1 to 3 over 400 ms; the
                // animator is stored in the tag before start so a later call can cancel it.
                ObjectAnimator fadeOutAnimator = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f), PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 3f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 3f));
                fadeOutAnimator.addListener(new AnimationEndListener(self, view));
                fadeOutAnimator.setDuration(400);
                view.setTag(fadeOutAnimator);
                fadeOutAnimator.start();
                return null;
            }
        }
        return null;
    }

    /**
     * kind picks the branch in apply; 0 to 6 are explicit cases.
     */
    public FileLogAction(Class targetClass, String name, int kind) {
        super(targetClass, name);
        this.kind = kind;
    }
}
