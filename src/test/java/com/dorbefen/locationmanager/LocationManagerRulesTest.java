/*
 * Robolectric tests for the geofence builder checks, the geofence removal answers, changePace
 * needing tracking enabled, and TrackingService enabling tracking and answering with a simulated
 * location. Each test takes the BackgroundGeolocation singleton for the test application and waits
 * on an Outcome, since some callbacks arrive on another thread.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerRulesTest {
    private Application context;
    private BackgroundGeolocation bgGeo;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        bgGeo = BackgroundGeolocation.getInstance(context);
    }

    @Test
    public void geofenceBuilderRefusesMissingIdentifierPositionOrRadius() throws Exception {
        // Each case breaks one rule: a null or empty identifier, a null longitude, then a zero
        // radius; the last line shows a complete builder succeeds.
        assertRefused(geofence(null, 1.0, 2.0, 50));
        assertRefused(geofence("", 1.0, 2.0, 50));
        assertRefused(geofence("home", 1.0, null, 50));
        assertRefused(geofence("home", 1.0, 2.0, 0));
        assertEquals("home", geofence("home", 1.0, 2.0, 50).build().getIdentifier());
    }

    @Test
    public void geofenceRemovalAnswersWhetherOneWasFoundAndEmptyListRemovesAll() throws Exception {
        Outcome added = new Outcome();
        // addGeofences answers before returning, so await returns at once.
        bgGeo.addGeofences(Arrays.asList(geofence("a", 1.0, 2.0, 50).build(), geofence("b", 1.0, 2.0, 50).build()), added);
        assertEquals("success", added.await());
        assertEquals("success", removeGeofence("a"));
        // The second removal of the same identifier finds nothing and fails with the identifier in
        // the message.
        assertEquals("failure: No geofence a", removeGeofence("a"));

        Outcome removedAll = new Outcome();
        // An empty list clears every geofence, so b, never removed by name, is gone afterwards.
        bgGeo.removeGeofences(new ArrayList<String>(), removedAll);
        assertEquals("success", removedAll.await());
        assertEquals("failure: No geofence b", removeGeofence("b"));
    }

    @Test
    public void changePaceIsRefusedWhileTrackingIsNotEnabled() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // Sets the precondition explicitly: with enabled false, changePace must fail.
        config.setEnabled(false);
        Outcome outcome = new Outcome();
        bgGeo.changePace(true, outcome);
        assertTrue(outcome.await().startsWith("failure"));
        // isMoving stays false, so the refusal changed no state.
        assertFalse(config.getIsMoving());
    }

    @Test
    public void trackingServiceEnablesTrackingAndAnswersWithTheCurrentLocation() throws Exception {
        // Granted so the location request can go ahead instead of ending in PERMISSION_DENIED.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Outcome outcome = new Outcome();
        TrackingService.start(context, outcome);
        // Checked right after start returns, since the enabled flag is saved before the location
        // request.
        assertTrue(TSConfig.getInstance(context).getEnabled());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setTime(System.currentTimeMillis());
        // With no stored trackingMode the request goes to the GPS provider, which this fix names;
        // simulating it should answer the pending getCurrentLocation.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        assertEquals("location", outcome.await());
        // The latitude must come back exactly, with zero delta.
        assertEquals(52.5, outcome.location.getLocation().getLatitude(), 0.0);
    }

    private String removeGeofence(String identifier) throws InterruptedException {
        Outcome outcome = new Outcome();
        bgGeo.removeGeofence(identifier, outcome);
        return outcome.await();
    }

    /**
     * Returns the builder unbuilt so each test can choose between build and assertRefused.
     */
    private static TSGeofence.Builder geofence(String identifier, Double latitude, Double longitude, float radius) {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        builder.setIdentifier(identifier);
        builder.setLatitude(latitude);
        builder.setLongitude(longitude);
        builder.setRadius(radius);
        return builder;
    }

    /**
     * Passes only when build throws TSGeofence.Exception; a successful build fails the test.
     */
    private static void assertRefused(TSGeofence.Builder builder) {
        try {
            builder.build();
            fail("built");
        } catch (TSGeofence.Exception expected) {
        }
    }
}
