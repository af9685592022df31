package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A set of tours; only stored and loaded whole.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class TourSet {
}
