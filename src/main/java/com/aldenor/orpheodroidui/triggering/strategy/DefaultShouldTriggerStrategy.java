package com.aldenor.orpheodroidui.triggering.strategy;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.triggering.TriggeringConfiguration;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of IShouldTriggerStrategy that contains the routine that
 * decides if a trigger will result in playing a stop or not.
 */
public class DefaultShouldTriggerStrategy implements IShouldTriggerStrategy {

   /**
    * Each strategy instance gets its own logger, since the field is not static.
    */
   private final Logger LOG = org.slf4j.LoggerFactory.getLogger(DefaultShouldTriggerStrategy.class);

   /**
    * Both references are weak, so this strategy never keeps the service or the context alive. Once
    * either is collected, shouldTrigger returns false.
    */
   private final WeakReference<Context> contextWeakReference;
   private final WeakReference<TriggeringService> triggeringServiceReference;

   public DefaultShouldTriggerStrategy(final TriggeringService triggeringService, final Context context) {
      // Only the application context is held, so an activity passed in is not retained through
      // this field.
      this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
      this.triggeringServiceReference = new WeakReference<>(triggeringService);
   }

   /**
    * Runs the checks in a fixed order, and the first failing check returns false. Alarm stops
    * return true before the tour and stop flags, keycode limits, chaining, background,
    * already-played and currently-playing checks, so they bypass all of them.
    */
   @Override
   public boolean shouldTrigger(final Trigger trigger) {

      final Context context = this.contextWeakReference.get();
      if (context == null) {
         return false;
      }
      final TriggeringService triggeringService = this.triggeringServiceReference.get();
      if (triggeringService == null) {
         return false;
      }

      final TriggeringConfiguration triggeringConfiguration = triggeringService.getTriggeringConfiguration();

      final Tour tour = TourMLManager.getInstance().getCurrentTour();

      // The scenario check runs before the null-stop check, but it lets null stops through itself.
      // A null stop therefore still reaches the trigger_even_if_stop_null rule.
      if (!shouldTriggerScenarioStop(tour, trigger)) {
         return false;
      }

      if (!context.getResources().getBoolean(R.bool.trigger_even_if_stop_null)) {
         if (trigger.stop == null) {
            LOG.debug("Skip trigger because trigger's stop is null");
            return false;
         }
      }

      // Always trigger alarm stops
      if (trigger.stop != null && trigger.stop.getView().equalsIgnoreCase("Poi ALARM")) {
         LOG.debug("Stop triggered because it's a Poi ALARM");
         return true;
      }

      // Skip when triggering is disabled for the tour or the stop
      final boolean isTourNoTriggering = TourMLManager.getInstance().isProperty(tour, "tour_no_triggering");
      // isProperty is called even when trigger.stop is null, because trigger_even_if_stop_null can
      // let null stops reach this point.
      final boolean isPoiNoTriggering = TourMLManager.getInstance().isProperty(trigger.stop, "poi_no_triggering");

      if (isTourNoTriggering || isPoiNoTriggering) {
         LOG.debug("Skip trigger because poi_no_trigger is true");
         return false;
      }

      // Check config parameter "skipUpperKeycodes". If yes, don't trigger upper keycodes
      final String skipUpperKeycodes = triggeringConfiguration.getSkipUpperKeycodes();
      if (skipUpperKeycodes != null) {
         // parseInt throws NumberFormatException if the configured value is not an integer. A
         // value of "10" rejects keycode 11 but accepts keycode 10.
         final int skipUpperKeycodesInt = Integer.parseInt(skipUpperKeycodes);
         if (trigger.keycode > skipUpperKeycodesInt) {
            final String message = "Skip trigger because trigger keycode " + trigger.keycode + " > " + skipUpperKeycodesInt;

            // The context is fetched from the weak reference again here, not reused from the local
            // variable. It is not null-checked at this point.
            if (triggeringConfiguration.isDebugModeEnabled())
               Toast.makeText(this.contextWeakReference.get(), message, Toast.LENGTH_SHORT).show();

            LOG.debug(message);

            return false;
         }
      }

      // Check config parameter "chaining". If required, only allow specific keycode chaining
      if (triggeringConfiguration.isChainingEnabled() && trigger.keycode != -1) {
         // If the last played keycode is not set, and an upper limit is set for the first keycode then check the limit
         if (triggeringService.getLastTriggeredKeycode() == -1
             && triggeringConfiguration.getMaxFirstKeycode() != null
                && trigger.keycode > triggeringConfiguration.getMaxFirstKeycode()) {
            final String message = "Skip trigger because keycode " + trigger.keycode + " > Max first keycode";

            if (triggeringConfiguration.isDebugModeEnabled())
               Toast.makeText(this.contextWeakReference.get(), message, Toast.LENGTH_SHORT).show();

            LOG.debug(message);

            return false;
         }

         // Look up the custom chaining rule for the last triggered keycode
         int lastTriggeredKeycode = triggeringService.getLastTriggeredKeycode();
         // For the first trigger this looks up key -1 in the chaining map. That result is unused,
         // because the -1 branch below wins.
         List<Integer> chainingList = triggeringConfiguration.getChainingNextAllowedKeycodes().get(lastTriggeredKeycode);

         boolean allowedChaining = false;

         // This is only assigned in the linear-chaining branch, which is the only place that reads
         // it.
         final int triggerChainingKeycodeStep;

         if (lastTriggeredKeycode == -1) {
            LOG.debug("Keycode " + trigger.keycode + " allowed because it's the first trigger (maxKeycodePlayed=-1)");
            allowedChaining = true;
         } else if (chainingList != null) {
            LOG.debug("Custom chaining rule available for lastTriggeredKeycode=" + lastTriggeredKeycode + " => " + TextUtils.join(", ", chainingList));
            for (Integer nextChainingNumber : chainingList) {
               if (nextChainingNumber != null && nextChainingNumber == trigger.keycode) {
                  allowedChaining = true;
                  LOG.debug("Keycode " + trigger.keycode + " found in chaining rule => triggering allowed");
                  break;
               }
            }

            if (!allowedChaining) {
               LOG.debug("Keycode " + trigger.keycode + " not found in chaining rule => triggering not allowed");
            }
         } else {
            LOG.debug("No custom chaining available for " + lastTriggeredKeycode + " (lastTriggeredKeycode) => check linear chaining");

            // If no rule to check chaining, perform a linear chaining.
            // We configure a step to allow jumps in the linear chaining (ie. play chararacter A and then character C)
            triggerChainingKeycodeStep = context.getResources().getInteger((R.integer.trigger_chaining_keycode_step));

            // Linear chaining accepts keycodes strictly above the last one, up to last + step. For
            // example, with last = 3 and step = 2, keycodes 4 and 5 pass, while 3 and 6 fail.
            if (trigger.keycode <= lastTriggeredKeycode + triggerChainingKeycodeStep && trigger.keycode > lastTriggeredKeycode) {
               allowedChaining = true;
               LOG.debug("Keycode " + trigger.keycode + " allowed by linear chaining after " + lastTriggeredKeycode);
            } else {
               LOG.debug("Keycode " + trigger.keycode + " not allowed by linear chaining after " + lastTriggeredKeycode);
            }
         }

         // A keycode of -1 skips all chaining checks, because the enclosing condition excludes it.
         if (!allowedChaining) {
            final String message = "Skip trigger " + trigger.keycode + ": Not allowed";

            if (triggeringConfiguration.isDebugModeEnabled())
               Toast.makeText(this.contextWeakReference.get(), message, Toast.LENGTH_SHORT).show();

            LOG.debug(message);

            return false;
         }
      }

      // Is background or foreground?
      BrateriaApplication brateriaApplication = (BrateriaApplication) context.getApplicationContext();
      // A trigger passes this check if the app is visible, or if background triggering is enabled
      // in resources. Otherwise it is skipped.
      if ((brateriaApplication != null && brateriaApplication.isApplicationVisible()) || context.getResources().getBoolean(R.bool.trigger_even_in_background)) {
         // Foreground, or background triggering allowed
         // OK, go further...
      } else {
         // Background and background triggering disabled: skip
         if (trigger.stop != null) {
            LOG.debug("Stop " + trigger.stop.getId() + " skipped because trigger_even_in_background == false");
            if (triggeringConfiguration.isDebugModeEnabled())
               BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_in_background = false");
         } else {
            LOG.debug("Stop skipped because trigger_even_in_background == false");
            if (triggeringConfiguration.isDebugModeEnabled())
               BrateriaApplication.showToast(context, "Ble triggering : Unknown Stop -> skip because trigger_even_in_background = false");
         }

         return false;
      }

      // If trigger stop has already been triggered, do not trigger it again if
      // the tour property "tour_trigger_only_once" is "true"
      // or if the application property "trigger_skip_already_played_stop" is "true"
      if (trigger.stop == null || (!TourMLManager.getInstance().isProperty(tour, "tour_trigger_only_once")
          && !context.getResources().getBoolean(R.bool.trigger_skip_already_played_stop))) {
         // tour property does not restrict triggering only once. Stops can be triggered repeatedly.
         // OK, go further...
      } else {
         // Check if stop is not already triggered
         final boolean alreadyTriggered;
         final Set<Stop> triggeredStops = triggeringService.getTriggeredStops();
         // The service's set matches stops through its StopKeycodeComparator (keycode, then id).
         alreadyTriggered = triggeredStops.contains(trigger.stop);
         if (alreadyTriggered) {
            if (triggeringConfiguration.isDebugModeEnabled())
               BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because already triggered");

            LOG.debug("Stop " + trigger.stop.getId() + " skipped because already triggered");
            return false;
         }
      }

      final Stop currentStop = TourMLManager.getInstance().getCurrentStop();
      // The checks below only apply while a stop is current and the trigger has a stop.
      if (currentStop != null && trigger.stop != null) {

         final Object triggerOnPlayingPoiTourProperty = TourMLManager.getInstance().getProperty(tour, "tour_trigger_even_if_a_poi_is_playing");

         // The tour property is consulted only if it is present. An absent property falls through
         // to the app-level resource check below.
         if (triggerOnPlayingPoiTourProperty != null) {
            if (Boolean.FALSE.equals(TourMLManager.getInstance().isProperty(tour, "tour_trigger_even_if_a_poi_is_playing"))) {
               if (triggeringConfiguration.isDebugModeEnabled())
                  BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because tour_trigger_even_if_a_poi_is_playing = false");

               LOG.debug("Stop " + trigger.stop.getId() + " skipped because tour_trigger_even_if_a_poi_is_playing = false");
               return false;
            }
         }

         if (!context.getResources().getBoolean(R.bool.trigger_even_if_a_poi_is_playing)) {
            if (triggeringConfiguration.isDebugModeEnabled())
               BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_if_a_poi_is_playing = false");

            LOG.debug("Stop " + trigger.stop.getId() + " skipped because trigger_even_if_a_poi_is_playing = false");
            return false;
         }

         // Trigger is still the same, do not refresh it (close itself)
         if (currentStop.getId().equals(trigger.stop.getId())) {
            if (triggeringConfiguration.isDebugModeEnabled())
               BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because same poi is playing");

            LOG.debug("Stop " + trigger.stop.getId() + " skipped because same poi is playing");
            return false;
         }
      }

      // stop is authorized to play
      return true;

   }

   /**
    * Check whether it's a scenario tour and if the trigger is matching a valid stop in the scenario or not.
    * @param tour Current tour
    * @param trigger Trigger that will be triggered
    * @return True if the current tour is not a scenario tour or the trigger matches the last visited stop
    */
   private boolean shouldTriggerScenarioStop(Tour tour, Trigger trigger) {
      if (trigger.stop == null || tour == null || !ScenarioManager.hasChaining(tour)) {
         // Scenario manager not activated for the current tour
         return true;
      }

      TriggeringService triggeringService = this.triggeringServiceReference.get();
      if (triggeringService == null) {
         return false;
      }

      final String idStopScenarioToTrigger = ScenarioManager
         .getLastVisitedStopId(triggeringService.getApplicationContext(), tour.getId());

      if (idStopScenarioToTrigger == null || !idStopScenarioToTrigger.equalsIgnoreCase(trigger.stop.getId())) {
         LOG.debug("Scenario tour: Skip trigger because we should only trigger latest visited stop");
         return false;
      }

      return true;
   }
}
