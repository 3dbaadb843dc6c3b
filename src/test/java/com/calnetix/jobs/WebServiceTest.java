package com.calnetix.jobs;

import com.calnetix.standin.AppHost;
import com.calnetix.utility.Utils;
import com.melletix.entities.Coupon;
import com.melletix.entities.HuntsTransporter;
import com.melletix.entities.TreasureHunt;
import com.melletix.entities.VersionInfo;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetMyHuntsRequest;
import com.melletix.webservice.requests.GetVersionRequest;
import com.melletix.webservice.requests.UseCouponRequest;
import com.melletix.webservice.servicecalls.GetMyHuntsServiceCall;
import com.melletix.webservice.servicecalls.GetVersionServiceCall;
import com.melletix.webservice.servicecalls.UseCouponServiceCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The web-service layer end to end against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	static class Heard implements IServiceInvokeListener {
		Object result;
		Long error;

		public void onCallStart() {
		}

		public void onCallNotSuccess(long code, String info) {
			error = code;
		}

		public void onCallCancel() {
		}

		public void onCallSuccess(Object returnObject) {
			result = returnObject;
		}

		void await() throws Exception {
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return result != null || error != null;
				}
			}, 20000);
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		Utils.switchToUrls(AppHost.server().getStorageUrl(), AppHost.server().getWebServiceUrl(), AppHost.AZURITE_CONNECTION);
	}

	@Test
	public void versionAndHuntsComeBackThroughTheListener() throws Exception {
		AppHost.server().setVersion("3.1");
		Heard version = new Heard();
		new GetVersionServiceCall(AppHost.app(), version).execute(new GetVersionRequest());
		version.await();
		assertEquals("3.1", ((VersionInfo) version.result).getVersion());

		Heard hunts = new Heard();
		new GetMyHuntsServiceCall(AppHost.app(), hunts).execute(new GetMyHuntsRequest("anna"));
		hunts.await();
		ArrayList<TreasureHunt> list = ((HuntsTransporter) hunts.result).getHuntsArray();
		assertEquals(1, list.size());
		assertEquals("1001", list.get(0).getHuntId());
	}

	@Test
	public void aWrongCouponCodeReachesTheListenerAsErrorOne() throws Exception {
		Heard heard = new Heard();
		new UseCouponServiceCall(AppHost.app(), heard, new Coupon("NO-SUCH-CODE", Coupon.CouponType.PayingSupertroovie).toJSONObject())
				.execute(new UseCouponRequest());
		heard.await();
		assertEquals(Long.valueOf(1), heard.error);
	}

	@Test
	public void noServerMeansAClientErrorCode() throws Exception {
		AppHost.server().setOffline(true);
		Heard heard = new Heard();
		new GetVersionServiceCall(AppHost.app(), heard).execute(new GetVersionRequest());
		heard.await();
		assertTrue(heard.error < 0);
	}
}
