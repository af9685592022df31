package com.aldenor.orpheodroidcontroller.managers.tourml;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.AppResource;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A manager to handle different usual operation on tours and applications
 */
@SuppressWarnings("unused")
public class TourMLManager
{
    //The instance
    public static TourMLManager instance = new TourMLManager();
    private static final String OPENED_TOURS_PREFERENCES = "OPENED_TOURS_PREFERENCES";
    private static final String PREF_KEY_OPENED_TOURS = "PREF_KEY_OPENED_TOURS";

    //The current stop
    private Stop currentStop;

    //The current tour
    private Tour currentTour;

    public boolean currentTourHasScoreTab = false;

    //The current application
    private Application currentApplication;

    private Set<String> openedTours;

    //Private constructor
    private TourMLManager()
    {
    }

    /**
     * To obtain the manager instance
     *
     * @return the tourML manager
     */
    public static TourMLManager getInstance()
    {
        if (instance == null)
        {
            instance = new TourMLManager();
        }
        return instance;
    }

    /* MANAGE CURRENT STOP */

    public void setCurrentStop(Stop stop)
    {
        this.currentStop = stop;
    }

    public Stop getCurrentStop()
    {
        return currentStop;
    }

    /* MANAGE CURRENT TOUR */

    public void setCurrentTour(Tour tour, Context context)
    {
        this.currentTour = tour;
        // Every tour made current is also recorded as opened in preferences; a null tour is
        // ignored there but still clears the current tour.
        addOpenedTour(tour, context);
    }

    public Tour getCurrentTour()
    {
        return currentTour;
    }

    /* MANAGE CURRENT APPLICATION */

    public void setCurrentApplication(Application application)
    {
        this.currentApplication = application;
    }

    public Application getCurrentApplication()
    {
        return currentApplication;
    }

    /**
     * To know if the brateria is "on_site"
     */
    public static boolean isOnSite(){
        return false;
    }


    /* MANAGE CURRENT APPLICATION */

    /**
     * For the tour list, get the Tour ref from the tour id
     *
     * @param app    the application
     * @param tourId the tour id
     * @return the tour ref
     */
    public TourRef getTourRef(Application app, String tourId)
    {
        if (app != null && app.getTourRefList() != null)
        {
            for (TourRef tourRef : app.getTourRefList())
            {
                if (tourRef.getId().equals(tourId))
                {
                    return tourRef;
                }
            }
        }

        return null;
    }

    public List<TourRef> getTourRefByIndex(int index) {
        List<TourRef> result = new ArrayList<>();
        // Always reads the singleton's current application, not one passed in.
        Application app = TourMLManager.getInstance().getCurrentApplication();

        if (app != null && app.getTourRefList() != null) {
            for (TourRef tourRef : app.getTourRefList()) {
                // Tour refs without a numeric tour_index are left out; several refs may share an
                // index, so a list is returned.
                Integer tourIndex = getIntProperty(tourRef, "tour_index");
                if (tourIndex != null && tourIndex == index) {
                    result.add(tourRef);
                }
            }
        }
        return result;
    }

    /* MANAGE PROPERTIES */

    /**
     * Recover a property for a stop
     *
     * @param stop the stop
     * @param prop the prop
     * @return the value of prop
     */
    public String getProperty(Stop stop, String prop)
    {
        if (stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null)
        {
            for (Property property : stop.getPropertySet().getList())
            {
                if (property.getName().equalsIgnoreCase(prop))
                {
                    return property.getProperty();
                }
            }
        }
        return null;
    }

    /**
     * Recover a property for a asset
     *
     * @param asset the asset
     * @param prop the prop
     * @return the value of prop
     */
    public String getProperty(Asset asset, String prop)
    {
        if (asset != null && asset.getPropertySet() != null && asset.getPropertySet().getList() != null)
        {
            for (Property property : asset.getPropertySet().getList())
            {
                if (property.getName().equalsIgnoreCase(prop))
                {
                    return property.getProperty();
                }
            }
        }
        return null;
    }

    /**
     * Recover an integer property for a tour ref
     *
     * @param tourRef the tour ref
     * @param prop    the prop
     * @return the value of prop
     */
    public Integer getIntProperty(TourRef tourRef, String prop)
    {
        String intValue = getProperty(tourRef, prop);
        // Checked before parsing so a missing property gives null rather than depending on the
        // parse failing.
        if (intValue == null)
        {
            return null;
        }

        try
        {
            return Integer.parseInt(intValue);
        } catch (NumberFormatException nfe)
        {
            return null;
        }
    }

    /**
     * Recover an integer property for a stop
     *
     * @param stop the stop
     * @param prop the prop
     * @return the value of prop
     */
    public Integer getIntProperty(Stop stop, String prop)
    {
        try
        {
            // getProperty returns null when absent, and Integer.parseInt(null) throws
            // NumberFormatException, so a missing property also returns null here.
            return Integer.parseInt(getProperty(stop, prop));
        } catch (NumberFormatException nfe)
        {
            return null;
        }
    }

    /**
     * Recover an integer property for an application block
     *
     * @param block the block
     * @param prop  the prop
     * @return the value of prop
     */
    public Integer getIntProperty(Block block, String prop)
    {
        try
        {
            return Integer.parseInt(getProperty(block, prop));
        } catch (NumberFormatException nfe)
        {
            return null;
        }
    }

    public Integer getColorProperty(Stop stop, String prop)
    {
        return toColor(getProperty(stop, prop));
    }

    public Integer getColorProperty(Tour tour, String prop)
    {
        return toColor(getProperty(tour, prop));
    }

    public Integer getColorProperty(TourRef tourRef, String prop)
    {
        return toColor(getProperty(tourRef, prop));
    }

    /**
     * Returns null for a missing, non-numeric or zero-alpha value, so callers can fall back to
     * their own default colour.
     */
    private static Integer toColor(String str)
    {
        if (str == null)
        {
            return null;
        }

        try
        {
            int color = Integer.parseInt(str);
            // Treats a fully transparent colour as absent, returning null rather than an invisible
            // colour. The value is parsed as a signed decimal ARGB int, so opaque colours are
            // negative, e.g. "-16777216" is opaque black, while "255" has alpha 0 and yields null.
            if (Color.alpha(color) == 0)
            {
                return null;
            }

            return color;
        } catch (NumberFormatException nfe)
        {
            return null;
        }
    }

    /**
     * Recover one of the properties for a stop
     *
     * @param stop  the stop
     * @param props the props
     * @return the first property of the props found in the stop
     */
    public String getProperty(Stop stop, Collection<String> props)
    {
        if (stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null)
        {
            for (Property property : stop.getPropertySet().getList())
            {
                for (String prop : props)
                {
                    // Values that are null are skipped, so a later matching property can still be
                    // returned. Properties are scanned in their own order, and props order does
                    // not pick the winner.
                    if (property.getName().equalsIgnoreCase(prop) && property.getProperty() != null)
                    {
                        return property.getProperty();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recover a boolean property for a stop
     *
     * @param stop the stop
     * @param prop the prop
     * @return the value of prop
     */
    public boolean isProperty(Stop stop, String prop)
    {
        return Boolean.parseBoolean(getProperty(stop, prop));
    }

    /**
     * Recover one of the properties for a tour ref
     *
     * @param tourRef the tour ref
     * @param props   the props
     * @return the first property of the props found in the tour ref
     */
    public String getProperty(TourRef tourRef, Collection<String> props)
    {
        if (tourRef != null && tourRef.getPropertySet() != null && tourRef.getPropertySet().getList() != null)
        {
            for (Property property : tourRef.getPropertySet().getList())
            {
                for (String prop : props)
                {
                    // Unlike the Stop variant, the first name match is returned even when its
                    // value is null.
                    if (property.getName().equalsIgnoreCase(prop))
                    {
                        return property.getProperty();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recover a property for a tour ref
     *
     * @param tourRef the tour ref
     * @param prop    the prop
     * @return the value of a property
     */
    public String getProperty(TourRef tourRef, String prop)
    {
        return getProperty(tourRef, prop, null);

    }

    /**
     * Recover a property for a tour ref
     *
     * @param tourRef the tour ref
     * @param prop    the prop
     * @param def     default value
     * @return the value of the property, or the default value if not found
     */
    public String getProperty(TourRef tourRef, String prop, String def)
    {
        if (tourRef != null && tourRef.getPropertySet() != null && tourRef.getPropertySet().getList() != null)
        {
            for (Property property : tourRef.getPropertySet().getList())
            {
                // A matching name with a null value is skipped, and def is returned if no non-null
                // match follows.
                if (property.getName().equalsIgnoreCase(prop) && property.getProperty() != null)
                {
                    return property.getProperty();
                }
            }
        }
        return def;
    }

    /**
     * Recover a property for a tour metadata
     *
     * @param tour the tour
     * @param prop the prop
     * @return the value of a property
     */
    public String getProperty(Tour tour, String prop)
    {
        if (tour != null && tour.getTourMetaData() != null
                && tour.getTourMetaData().getPropertySet() != null
                && tour.getTourMetaData().getPropertySet().getList() != null)
        {
            for (Property property : tour.getTourMetaData().getPropertySet().getList())
            {
                if (property.getName().equalsIgnoreCase(prop))
                {
                    return property.getProperty();
                }
            }
        }
        return null;
    }

    public boolean isProperty(Tour tour, String prop)
    {
        if (tour != null && tour.getTourMetaData() != null
                && tour.getTourMetaData().getPropertySet() != null
                && tour.getTourMetaData().getPropertySet().getList() != null)
        {
            for (Property property : tour.getTourMetaData().getPropertySet().getList())
            {
                if (property.getName().equalsIgnoreCase(prop))
                {
                    try
                    {
                        return Boolean.parseBoolean(property.getProperty());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    public boolean isProperty(TourRef tourRef, String prop)
    {
        if (tourRef != null && tourRef.getPropertySet() != null && tourRef.getPropertySet().getList() != null)
        {
            for (Property property : tourRef.getPropertySet().getList())
            {
                if (property.getName().equalsIgnoreCase(prop))
                {
                    try
                    {
                        return Boolean.parseBoolean(property.getProperty());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recover a property for a app block
     *
     * @param block the app block
     * @param prop  the prop
     * @return the value of a property
     */
    public String getProperty(Block block, String prop)
    {
        if (block != null && block.getPropertySet() != null && block.getPropertySet().getList() != null)
        {
            for (Property property : block.getPropertySet().getList())
            {
                if (property.getName().equalsIgnoreCase(prop))
                {
                    return property.getProperty();
                }
            }
        }
        return null;
    }

    public boolean isProperty(Block block, String prop)
    {
        if (block != null && block.getPropertySet() != null && block.getPropertySet().getList() != null)
        {
            for (Property property : block.getPropertySet().getList())
            {
                if (property.getName().equalsIgnoreCase(prop))
                {
                    try
                    {
                        return Boolean.parseBoolean(property.getProperty());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recover all the values of a property for a app block
     *
     * @param block the app block
     * @param prop  the prop
     * @return the values of the property
     */
    public List<String> getProperties(Block block, String prop)
    {
        List<String> properties = new ArrayList<>();
        if (block != null && block.getPropertySet() != null && block.getPropertySet().getList() != null)
        {
            for (Property property : block.getPropertySet().getList())
            {
                if (property.getName().equalsIgnoreCase(prop))
                {
                    // Every property with this name is collected in order, including null values;
                    // the result is empty, never null, when none match.
                    properties.add(property.getProperty());
                }
            }
        }
        return properties;
    }

    /**
     * Recover one of the properties for a tour metadata
     *
     * @param tour  the tour
     * @param props the props
     * @return the value of a property
     */
    public String getProperty(Tour tour, Collection<String> props)
    {
        if (tour != null && tour.getTourMetaData() != null
                && tour.getTourMetaData().getPropertySet() != null
                && tour.getTourMetaData().getPropertySet().getList() != null)
        {
            for (Property property : tour.getTourMetaData().getPropertySet().getList())
            {
                for (String prop : props)
                {
                    if (property.getName().equalsIgnoreCase(prop))
                    {
                        return property.getProperty();
                    }
                }
            }
        }
        return null;
    }

    /* MANAGE ASSET */

    /**
     * Recover the asset corresponding to asset id
     *
     * @param app     the application
     * @param assetId the asset id
     * @return the asset corresponding to asset id
     */
    public Asset getAsset(Application app, String assetId)
    {
        if (app != null && app.getAssetList() != null)
        {
            for (Asset a : app.getAssetList())
            {
                if (assetId.equals(a.getId()))
                {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Recover the asset corresponding to asset id
     *
     * @param tour    the tour
     * @param assetId the asset id
     * @return the asset corresponding to asset id
     */
    public Asset getAsset(Tour tour, String assetId)
    {
        for (Asset a : tour.getAssetList())
        {
            if (assetId.equals(a.getId()))
            {
                return a;
            }
        }
        return null;
    }

    /**
     * Recover the asset of a stop for a given usage
     *
     * @param tour  the tour
     * @param stop  the stop
     * @param usage the usage
     * @return the asset corresponding to the usage
     */
    public Asset getAsset(Tour tour, Stop stop, String usage)
    {
        if (stop != null && stop.getAssetRefList() != null)
        {
            if (tour != null && tour.getAssetList() != null)
            {
                for (AssetRef assetRef : stop.getAssetRefList())
                {
                    if (assetRef.getUsage().equals(usage))
                    {
                        for (Asset asset : tour.getAssetList())
                        {
                            if (assetRef.getId().equals(asset.getId()))
                            {
                                return asset;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recover the assets of a stop for a given usage
     *
     * @param tour        the tour
     * @param stop        the stop
     * @param usageValues the usage
     * @return the assets corresponding to the usage
     */
    public List<Asset> getAssets(Tour tour, Stop stop, String usageValues)
    {
        List<Asset> res = new ArrayList<>();
        if (stop != null && stop.getAssetRefList() != null)
        {
            for (AssetRef assetRef : stop.getAssetRefList())
            {
                if (assetRef.getUsage().equals(usageValues))
                {
                    for (Asset asset : tour.getAssetList())
                    {
                        if (assetRef.getId().equals(asset.getId()))
                        {
                            res.add(asset);
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Recover the asset of a block for a given usage
     *
     * @param app   the application
     * @param block the menu block
     * @param prop  the usage
     * @return the asset corresponding to the usage
     */
    public Asset getAsset(Application app, Block block, String prop)
    {
        if (block != null && block.getAssetRefList() != null && app.getAssetList() != null)
        {
            for (AssetRef assetRef : block.getAssetRefList())
            {
                if (assetRef.getUsage().equals(prop))
                {
                    for (Asset asset : app.getAssetList())
                    {
                        if (assetRef.getId().equals(asset.getId()))
                        {
                            return asset;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recover the asset of a stop for one of the given usages
     *
     * @param tour  the tour
     * @param stop  the stop
     * @param props the usages list
     * @return the asset corresponding to one of the usages
     */
    public Asset getAsset(Tour tour, Stop stop, List<String> props)
    {
        if (stop != null && stop.getAssetRefList() != null && tour != null && tour.getAssetList() != null)
        {
            for (AssetRef assetRef : stop.getAssetRefList())
            {
                // The outer loop runs over the stop's refs, so the first matching ref in stop
                // order wins, not the first usage in props order.
                for (String prop : props)
                {
                    if (assetRef.getUsage().equals(prop))
                    {
                        for (Asset asset : tour.getAssetList())
                        {
                            // A match needs the asset's type to equal the ref's usage, so a ref
                            // whose usage differs from the asset type is skipped even when the ids
                            // agree.
                            if (assetRef.getId().equals(asset.getId()) && asset.getType() != null && asset.getType().equals(assetRef.getUsage()))
                            {
                                return asset;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /* MANAGE SOURCE */

    /**
     * Recover the first source of the stop asset for a given usage
     *
     * @param tour  the tour
     * @param stop  the stop
     * @param usage the usage
     * @return the source
     */
    public Source getSource(Tour tour, Stop stop, String usage)
    {
        if (stop != null && stop.getAssetRefList() != null && tour != null)
        {
            for (AssetRef assetRef : stop.getAssetRefList())
            {
                if (assetRef.getUsage().equals(usage))
                {
                    for (Asset asset : tour.getAssetList())
                    {
                        if (assetRef.getId().equals(asset.getId()) && asset.getType() != null && asset.getType().equals(assetRef.getUsage()))
                        {
                            // Returns the first source of the matched asset; an asset with an
                            // empty source list makes get(0) throw.
                            return asset.getSourceList().get(0);
                        }
                    }
                }
            }
        }
        return null;
    }

    public Source getSource(Tour tour, String usage)
    {
        if (tour.getTourMetaData() != null)
        {
            for (Asset res : tour.getAssetList())
            {
                if (tour.getTourMetaData().getAppResourceList() != null)
                {
                    for (AppResource appRes : tour.getTourMetaData().getAppResourceList())
                    {
                        if (appRes.getUsage().equalsIgnoreCase(usage) && res.getId().equals(appRes.getId()))
                        {
                            // The usage is compared ignoring case and the app resource id must
                            // equal the asset id. The first asset in tour order that has a
                            // matching resource wins.
                            return res.getSourceList().get(0);
                        }
                    }
                }
            }
        }
        return null;
    }

    /* MANAGE CONNECTION */

    /**
     * Get all the stops linked by connection
     *
     * @param tour the tour
     * @param stop source stop
     * @return the stops linked by connection
     */
    public List<Stop> getNextStops(Tour tour, Stop stop)
    {
        return getNextStopsByUsage(tour, stop, null);
    }

    /**
     * Get all the stops linked by connection by usage
     *
     * @param tour  the tour
     * @param stop  source stop
     * @param usage usage
     * @return the stops linked by connection
     */
    public List<Stop> getNextStopsByUsage(Tour tour, Stop stop, String usage)
    {
        List<Stop> stopList = new ArrayList<>();

        if (tour != null && tour.getConnectionList() != null && stop != null)
        {
            for (Connection connection : tour.getConnectionList())
            {
                // The source id is compared ignoring case, while the destination id below is
                // compared exactly.
                if (connection.getSrcId().equalsIgnoreCase(stop.getId()))
                {
                    for (Stop s : tour.getStopList())
                    {
                        boolean idEqual = s.getId().equals(connection.getDestId());
                        // A null usage accepts every connection from the source stop; otherwise
                        // the usage is compared ignoring case.
                        boolean usageEqual = usage == null || usage.equalsIgnoreCase(connection.getUsage());
                        // Stops that carry a poi_bag_type property are never returned as next
                        // stops, whatever the connection says.
                        if (idEqual && usageEqual && getProperty(s, "poi_bag_type") == null)
                        {
                            stopList.add(s);
                        }
                    }
                }
            }
        }
        return stopList;
    }

    /* MANAGE STOP */

    /**
     * Get a stop for a given id
     *
     * @param tour   the tour
     * @param stopId the stop id
     * @return the stop
     */
    public Stop getStopById(Tour tour, String stopId)
    {
        if (tour != null && tour.getStopList() != null)
        {
            for (Stop s : tour.getStopList())
            {
                if (s.getId().equals(stopId))
                {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Get a stop for a given keycode
     *
     * @param tour    the tour
     * @param keycode the keycode
     * @return the stop
     */
    public Stop getStopByKeycode(Tour tour, int keycode)
    {
        if (tour != null && tour.getStopList() != null)
        {
            for (Stop s : tour.getStopList())
            {
                // Stops whose keycode is missing or non-numeric yield null and are skipped.
                Integer k = TourMLManager.getInstance().getIntProperty(s, "keycode");
                if (k != null && keycode == k)
                {
                    return s;
                }
            }
        }
        return null;
    }

    /* MANAGE ASSETS REFS */

    /**
     * Get the tour metadata asset ref for a given asset
     *
     * @param tour     the tour
     * @param asset    the asset
     * @return the asset ref
     */
    public AssetRef getAssetRef(Tour tour, Asset asset)
    {
        List<AssetRef> refList = tour.getTourMetaData().getAssetRefList();
        if (refList != null)
        {
            for (AssetRef ref : refList)
            {
                if (asset.getId().equals(ref.getId()))
                {
                    return ref;
                }
            }
        }
        return null;
    }

    /* MANAGE VIEWS */

    /**
     * Get a stop for a given view name
     *
     * @param view the view name
     * @param tour the tour
     * @return the stop
     */
    public Stop getStopByView(Tour tour, String view)
    {
        if (tour != null && tour.getStopList() != null)
        {
            for (Stop s : tour.getStopList())
            {
                // Only the stop's view is lowercased, so a view argument with capitals never
                // matches. This is a substring test, so the first stop whose view contains the
                // text is returned.
                if (s.getView().toLowerCase(Locale.ROOT).contains(view))
                {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Get all the stops for a given view name
     *
     * @param view the view name
     * @param tour the tour
     * @return the stops
     */
    public List<Stop> getStopsByView(Tour tour, String view)
    {
        List<Stop> stops = new ArrayList<>();

        if (tour != null && tour.getStopList() != null)
        {
            for (Stop s : tour.getStopList())
            {
                // Same lowercase substring test as getStopByView, but every matching stop is
                // collected in list order.
                if (s.getView().toLowerCase(Locale.ROOT).contains(view))
                {
                    stops.add(s);
                }
            }
        }

        return stops;
    }

    /* MANAGE MEDIA */

    /**
     * Get assets associate to a stop
     *
     * @param tour  the tour
     * @param stops the stop
     */
    public List<Asset> getAssets(Tour tour, Stop stops)
    {
        List<Asset> assets = new ArrayList<>();
        if (stops.getAssetRefList() != null)
        {
            for (AssetRef assetRef : stops.getAssetRefList())
            {
                for (Asset asset : tour.getAssetList())
                {
                    // An asset ref with no usage matches the asset with the same id, whatever
                    // that asset's type.
                    if (asset.getId().equals(assetRef.getId())
                            && (assetRef.getUsage() == null
                            || asset.getType() != null
                            && asset.getType().equals(assetRef.getUsage())))
                    {
                        assets.add(asset);
                    }
                }
            }
        }
        return assets;
    }

    /**
     * Get images associate to a stop
     *
     * @param tour the tour
     * @param stop       the stop
     * @return the asset images
     */
    public List<Image> getImages(Tour tour, Stop stop)
    {
        List<Image> imagesList = new ArrayList<>();

        if (tour != null && stop != null && stop.getAssetRefList() != null)
        {
            for (AssetRef assetRef : stop.getAssetRefList())
            {
                // Only refs with usage "image" are considered, and the asset's own type must also
                // be "image" for it to be used.
                if (!assetRef.getUsage().equals("image"))
                    continue;

                for (Asset asset : tour.getAssetList())
                {
                    if (asset.getType() != null && asset.getType().equals("image")
                            && asset.getId().equals(assetRef.getId()))
                    {
                        //create image
                        Image image = new Image();
                        image.id = asset.getId();
                        image.asset = asset;

                        //uri
                        if (asset.getSourceList() != null && !asset.getSourceList().isEmpty())
                            image.uri = asset.getSourceList().get(0).getUri();

                        //properties
                        if (asset.getPropertySet() != null && asset.getPropertySet().getList() != null)
                        {
                            for (Property property : asset.getPropertySet().getList())
                            {
                                // Names are matched by substring, not equality, and checked in
                                // this order. A name that contains more than one key is taken by
                                // the first branch that matches.
                                if (property.getName().contains("image_title"))
                                {
                                    image.title = property.getProperty();
                                } else if (property.getName().contains("image_description"))
                                {
                                    image.description = property.getProperty();
                                } else if (property.getName().contains("image_legend"))
                                {
                                    image.legend = property.getProperty();
                                } else if (property.getName().contains("image_copyright"))
                                {
                                    image.copyright = property.getProperty();
                                } else if (property.getName().contains("image_timecode"))
                                {
                                    try
                                    {
                                        // The timecode property is read as whole seconds and
                                        // stored in milliseconds, e.g. " 12 " becomes 12000. A
                                        // missing or non-numeric value sets -1.
                                        image.timecode = Integer.parseInt(property.getProperty().trim()) * 1000;
                                    } catch (Exception e)
                                    {
                                        image.timecode = -1;
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        imagesList.add(image);
                        // Stops at the first image asset with the ref's id, so each image ref adds
                        // at most one Image even if ids repeat in the asset list.
                        break;
                    }
                }
            }
        }

        return imagesList;
    }

    public boolean hasMenu(Application app)
    {
        return app != null && app.getApplicationMetadata() != null
                && app.getApplicationMetadata().getMenu() != null
                && app.getApplicationMetadata().getMenu().getBlocks() != null
                && !app.getApplicationMetadata().getMenu().getBlocks().isEmpty();
    }

    public boolean hasHome(Application app)
    {
        return app != null && app.getApplicationMetadata() != null
                && app.getApplicationMetadata().getHome() != null
                && app.getApplicationMetadata().getHome().getBlocks() != null
                && !app.getApplicationMetadata().getHome().getBlocks().isEmpty();
    }

    /* MANAGE NAV */
    public boolean hasMenuAction(Application app, String actionName)
    {
        boolean res = false;
        if (app != null && app.getApplicationMetadata() != null && app.getApplicationMetadata().getMenu() != null
                && app.getApplicationMetadata().getMenu().getBlocks() != null)
        {
            for (Block block : app.getApplicationMetadata().getMenu().getBlocks())
            {
                String action = TourMLManager.getInstance()
                        .getProperty(block, "action");

                // Unlike hasHomeAction, a block with no action never matches here, even for
                // "NONE".
                if (action != null && action.equals(actionName))
                {
                    res = true;
                }
            }
        }
        return res;
    }

    public boolean hasHomeAction(Application app, String actionName)
    {
        boolean res = false;
        if (app != null && app.getApplicationMetadata() != null && app.getApplicationMetadata().getHome() != null
                && app.getApplicationMetadata().getHome().getBlocks() != null)
        {
            for (Block block : app.getApplicationMetadata().getHome().getBlocks())
            {
                String action = TourMLManager.getInstance()
                        .getProperty(block, "action");
                if (action == null)
                {
                    action = "NONE";
                }
                // A block with no action property counts as "NONE", so asking for "NONE" finds
                // home blocks that have no action.
                if (action.equals(actionName))
                {
                    res = true;
                }
            }
        }
        return res;
    }

    public boolean isTourVisible(TourRef ref)
    {
        String tourVisibility = getProperty(ref, "tour_visibility", null);
        // Hidden only when the visibility conflicts with the current mode. A missing or unknown
        // visibility value leaves the tour visible.
        return !("store_only".equals(tourVisibility) && isOnSite()) && !("on_site_only".equals(tourVisibility) && !isOnSite());
    }

    public boolean isTourOpened(TourRef ref, Context context)
    {
        if (ref == null)
        {
            return false;
        }

        // Shares the lazily loaded set with addOpenedTour. Whichever runs first loads it, and
        // later calls see tours opened during this run without rereading preferences.
        if (openedTours == null)
        {
            openedTours = loadOpenedTours(context);
        }

        return openedTours.contains(ref.getId());
    }

    public static long assetsBytesToDownload(Tour tour, IDataPersistence store)
    {
        long size = 0;

        if (tour != null
                && tour.getAssetList() != null
                && store != null)
        {
            for (Asset asset : tour.getAssetList())
            {
                if (asset != null
                        && asset.getSourceList() != null)
                {
                    for (Source src : asset.getSourceList())
                    {
                        if (src != null
                                && src.getUri() != null
                                && !store.isSourceSaved(src.getUri()))
                        {
                            // Adds only sources whose URI the store does not already hold, giving
                            // the bytes still to fetch. Sources with no URI are skipped.
                            size += src.getFilesize();
                        }
                    }
                }
            }
        }

        return size;
    }

    private void addOpenedTour(Tour tour, Context context)
    {
        if (tour == null)
        {
            return;
        }

        // Loads lazily on first use, so the opened set is read from preferences at most once per
        // process and then kept in memory.
        if (openedTours == null)
        {
            openedTours = loadOpenedTours(context);
        }

        // Writes to preferences only when the id was not already present, so reopening a tour
        // costs no disk write. The whole set is stored each time, because a string set cannot be
        // appended to in place.
        if (openedTours.add(tour.getId()))
        {
            SharedPreferences preferences = context.getSharedPreferences(OPENED_TOURS_PREFERENCES, Context.MODE_PRIVATE);
            preferences.edit().putStringSet(PREF_KEY_OPENED_TOURS, openedTours).apply();
        }
    }

    private Set<String> loadOpenedTours(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(OPENED_TOURS_PREFERENCES, Context.MODE_PRIVATE);
        Set<String> ids = preferences.getStringSet(PREF_KEY_OPENED_TOURS, new HashSet<String>());
        // Copies the returned set because the one SharedPreferences hands back must not be
        // modified; adding to it directly could leave the stored value out of sync.
        return new HashSet<>(ids);
    }

}
