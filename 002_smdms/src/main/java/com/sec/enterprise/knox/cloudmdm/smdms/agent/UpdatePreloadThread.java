/*
 * Background worker that fills the service's preload list from meta-data if it is empty, installs
 * each entry with true as the second argument, then stops the service.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

class UpdatePreloadThread extends Thread {
	final PreloadAppService service;

	UpdatePreloadThread(PreloadAppService service) {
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
					preloadApp.install(service.getApplicationContext(), true);
				} catch (Exception e) {
					// A failing app is logged and skipped, and the remaining apps are still
					// attempted.
					e.printStackTrace();
				}
			}
		}

		service.stopSelf();
	}
}
