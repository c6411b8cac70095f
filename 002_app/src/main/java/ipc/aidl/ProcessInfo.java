/*
 * Carries three stream file descriptors, a pid and a token across binder. The constructor reads a
 * tagged layout: a header giving where the data ends, then fields that are each led by an id.
 * writeToParcel produces the same layout with ids 1 to 5.
 */
package ipc.aidl;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import parcel.ArrayJoiner;
import parcel.ListJoiner;
import parcel.TaggedParcelable;

public final class ProcessInfo implements TaggedParcelable {
	public static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator<ProcessInfo>() {

		@Override
		public ProcessInfo createFromParcel(Parcel source) {
			return new ProcessInfo(source);
		}

		@Override
		public ProcessInfo[] newArray(int size) {
			return new ProcessInfo[size];
		}
	};

	public final ParcelFileDescriptor stdin;

	public final ParcelFileDescriptor stdout;

	public final ParcelFileDescriptor stderr;

	public final int pid;

	public final int token;

	protected ProcessInfo(Parcel source) {
		// store is the position where this object's data ends, and the loop reads fields until it
		// gets there.
		int store = ArrayJoiner.validateHeader(source);

		ParcelFileDescriptor iStdin = null;
		ParcelFileDescriptor iStdout = null;
		ParcelFileDescriptor iStderr = null;

		// Fields absent from the parcel keep these defaults: null for each stream, and -1 for pid
		// and token.
		int iPid = -1;
		int iToken = -1;

		// Fields are tagged with an id; unknown ids are skipped
		while (source.dataPosition() < store) {
			int param = ArrayJoiner.readFieldHeader(source);
			int parcelableId = ArrayJoiner.getFieldId(param);
			switch (parcelableId) {
				case 1:
					iStdin = (ParcelFileDescriptor) ArrayJoiner.createParcelable(source, param, ParcelFileDescriptor.CREATOR);
					break;
				case 2:
					iStdout = (ParcelFileDescriptor) ArrayJoiner.createParcelable(source, param, ParcelFileDescriptor.CREATOR);
					break;
				case 3:
					iStderr = (ParcelFileDescriptor) ArrayJoiner.createParcelable(source, param, ParcelFileDescriptor.CREATOR);
					break;
				case 4:
					iPid = ArrayJoiner.readInt(source, param);
					break;
				case 5:
					iToken = ArrayJoiner.readInt(source, param);
					break;
				default:
					ArrayJoiner.skipField(source, param);
					break;
			}
		}

		// Landing past store means a field overran the declared length, so reading fails rather
		// than leaving the parcel misaligned.
		if (source.dataPosition() != store) {
			throw new ArrayJoiner.ParcelReadException(store, source);
		}

		stdin = iStdin;
		stdout = iStdout;
		stderr = iStderr;
		pid = iPid;
		token = iToken;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "ProcessInfo{" +
				"pid=" + pid +
				", token=" + token +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// finishHeader must receive this value after every field is written, because the reader
		// takes its end position from the header that call completes.
		int store = ListJoiner.beginHeader(dest);

		ListJoiner.writeParcelable(dest, 1, stdin, flags);
		ListJoiner.writeParcelable(dest, 2, stdout, flags);
		ListJoiner.writeParcelable(dest, 3, stderr, flags);
		ListJoiner.writeInt(dest, 4, pid);
		ListJoiner.writeInt(dest, 5, token);

		ListJoiner.finishHeader(dest, store);
	}
}
