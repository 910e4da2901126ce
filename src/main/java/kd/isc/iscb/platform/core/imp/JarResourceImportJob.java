/*
 * Imports the .dts resources packed in the jar that holds the Stub class, limited to entries whose
 * path starts with the package prefix given as the job param. run opens the jar as a zip and
 * counts the matching entries to get the progress total. It then walks the entries again and
 * imports each match in order, with a cancel check before each file and a 50 ms pause after it.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.script.misc.ClassInfo;

public class JarResourceImportJob implements Job {

	public static final JarResourceImportJobFactory FACTORY = new JarResourceImportJobFactory();

	private String title;
	private String _package;
	private transient volatile String progress;
	private volatile int total;
	private AtomicInteger count = new AtomicInteger(0);

	public JarResourceImportJob(String title, String _package) {
		this._package = _package;
		this.title = title;
	}

	@Override
	public long getOwnerId() {
		// The owner id is a 64-bit murmur hash of the package string in UTF-8, so jobs for the
		// same package share an owner.
		return Hash.mur64(_package.getBytes(D.UTF_8));
	}

	@Override
	public String getParam() {
		return _package;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public String refreshProgress() {
		return progress;
	}

	@Override
	public Progress getRealtimeProgress() {
		return new Progress(total, count.get(), progress);
	}

	@Override
	public void run() {
		try {
			// The jar is located through the resource URL of Stub.class.
			String url = getClass().getClassLoader().getResource("kd/isc/iscb/platform/res/Stub.class").toString();
			ZipFile zip = ClassInfo.getZipFile(url);
			try {
				total = scan(zip);
				doImporting(zip);
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	private void doImporting(ZipFile zip) throws IOException {
		Enumeration<? extends ZipEntry> it = zip.entries();
		while (it.hasMoreElements()) {
			ZipEntry e = it.nextElement();
			String name = e.getName();
			// Progress shows the last path segment of every entry walked, whether it matches or
			// not.
			progress = name.substring(name.lastIndexOf('/') + 1);
			if (isRequiredResource(name)) {
				SignalManager.checkCancelSignal();
				ImportDynamicObject.innerImport(zip.getInputStream(e));
				count.incrementAndGet();
				D.sleep(50);
			}
		}
	}

	private boolean isRequiredResource(String name) {
		// scan and doImporting use this same test, so count reaches total.
		return name.endsWith(".dts") && name.startsWith(_package);
	}

	private int scan(ZipFile zip) {
		Enumeration<? extends ZipEntry> it = zip.entries();
		int total = 0;
		while (it.hasMoreElements()) {
			String name = it.nextElement().getName();
			if (isRequiredResource(name)) {
				total++;
			}
		}
		return total;
	}

}
