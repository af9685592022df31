/*
 * Stand-in for the Mapbox Maps SDK 11 (com.mapbox.common.location.LocationError): the error a
 * location provider reports to its consumers, e.g. a missing location permission.
 */
package com.mapbox.common.location

class LocationError(val message: String)
