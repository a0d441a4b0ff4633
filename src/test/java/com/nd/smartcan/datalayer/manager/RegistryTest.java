/*
 * Checks the registries an app fills: SdkManager's named Sdk objects, InterfacesManager's named
 * interfaces, a replacement DataSourceFactory that a db source uses to build its results, and
 * MemberWrapper before and after an IMember is set. The member test also shows the detail cache
 * changing when the member is set.
 */
package com.nd.smartcan.datalayer.manager;

import android.database.Cursor;

import com.nd.smartcan.datalayer.AppTestBase;
import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.DataSourceFactory;
import com.nd.smartcan.datalayer.ListMapResult;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.interfaces.IMember;
import com.nd.smartcan.datalayer.tools.MemberWrapper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** SdkManager, InterfacesManager and MemberWrapper as an app fills them. */
public class RegistryTest extends AppTestBase {

	@Test
	public void sdkAndInterfaceRegistries() {
		Sdk pay = new Sdk();
		SdkManager.sharedManager().addSdk("pay", pay);
		assertSame(pay, SdkManager.sharedManager().getSdk("pay"));
		// An unregistered name gives null.
		assertNull(SdkManager.sharedManager().getSdk("map"));
		Object share = new Object();
		InterfacesManager.getInstance().putInterface("share", share);
		assertSame(share, InterfacesManager.getInterface("share"));
		// getSdk returns the same object registered with putInterface.
		assertSame(share, InterfacesManager.getSdk("share"));
	}

	@Test
	public void replacedFactoryBuildsTheDbPages() throws Exception {
		DbManager.instance().getDb().execSQL("create table city (name varchar)");
		DbManager.instance().getDb().execSQL("insert into city values ('Oslo')");
		final List<ListMapResult> made = new ArrayList<ListMapResult>();
		SdkManager.sharedManager().setDataSourceFactory(new DataSourceFactory() {
			@Override
			public ListMapResult makeListResult(Cursor cursor) {
				// Records each ListMapResult built by the default factory and returns that same
				// object.
				made.add(super.makeListResult(cursor));
				return made.get(made.size() - 1);
			}
		});
		DataLayerBase layer = new DataLayerBase();
		layer.makeDataLayer("{\"c\": {\"type\": \"db\", \"sql\": \"select name from city\"}}");
		Object page = layer.retrieveData("c", false);
		// retrieveData hands back the exact object the replacement factory built.
		assertSame(made.get(0), page);
		assertTrue(layer.next("c"));
		assertEquals("Oslo", layer.valueForField("name", "c"));
	}

	@Test
	public void memberWithAndWithoutImplementation() {
		CacheProxyDb db = CacheProxyDb.instance();
		Api api = new Api("shop", "cart");
		MemberWrapper member = MemberWrapper.instance();
		// With no implementation set, the wrapper reports logged out and id "0".
		assertFalse(member.isLogin());
		assertEquals("0", member.getId());
		db.updateDetailCache("guest", api, "1", "{}", 60, 0);
		assertTrue(db.existDetailRequest("guest"));
		member.setImplement(new IMember() {
			public boolean isLogin() { return true; }
			public String memberSeq() { return "s7"; }
			public String getId() { return "7"; }
		});
		assertTrue(member.isLogin());
		assertEquals("s7", member.memberSeq());
		// Setting an implementation removed the detail cached before it was set.
		assertFalse(db.existDetailRequest("guest"));
		db.updateDetailCache("mine", api, "2", "{}", 60, 0);
		// Writes made after the change stay.
		assertTrue(db.existDetailRequest("mine"));
	}
}
