/*
 * Background worker that fills the service's preload list from meta-data if it is empty, installs
 * each entry with false as the second argument, then stops the service.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

class InstallPreloadThread extends Thread {
	final PreloadAppService service;

	InstallPreloadThread(PreloadAppService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (service.preloadApps.size() == 0) {
			service.loadPreloadApps(service.getApplicationContext());
		}

		if (service.preloadApps.size() > 0) {
			for (PreloadAppInfo preloadApp : service.preloadApps) {
				try {
					preloadApp.install(service.getApplicationContext(), false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		service.stopSelf();
	}
}
