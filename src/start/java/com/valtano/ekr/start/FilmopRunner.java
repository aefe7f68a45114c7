/*
 * Robolectric as the device that runs Filmop, in the tests and the start. The
 * app brings its own Apache HttpClient 4.x (DropboxApi), as an app on a newer
 * Android does: the few org.apache.http classes still in Android's framework
 * jar are kept out of its way.
 */
package com.valtano.ekr.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class FilmopRunner extends RobolectricTestRunner {

	public FilmopRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}

}
