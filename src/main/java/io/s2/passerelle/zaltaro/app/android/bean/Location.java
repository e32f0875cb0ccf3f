/*
 * Place record holding a country code and name, a region, a city and optional coordinates. The
 * fields are set only in the constructor and read through getters. equals and hashCode cover all
 * six fields with null-aware checks, so locations compare by value and can serve as hash map keys.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

public class Location implements Serializable {

	private String countryCode;

	private String country;

	private String region;

	private String city;

	/**
	 * Coordinates are boxed Doubles so that missing values can be null.
	 */
	private Double latitude;

	private Double longitude;

	public Location(final String countryCode
			, final String country
			, final String region
			, final String city
			, final Double latitude
			, final Double longitude)
	{ 
		this.countryCode = countryCode;
		this.country = country;
		this.region = region;
		this.city = city;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a plain Location.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Location other = (Location) obj;
		// Each field follows the same rule: null matches only null, otherwise the field's own
		// equals decides.
		if (city == null) {
			if (other.city != null)
			{
				return false;
			}
		} else if (!city.equals(other.city))
		{
			return false;
		}
		if (country == null) {
			if (other.country != null)
			{
				return false;
			}
		} else if (!country.equals(other.country))
		{
			return false;
		}
		if (countryCode == null) {
			if (other.countryCode != null)
			{
				return false;
			}
		} else if (!countryCode.equals(other.countryCode))
		{
			return false;
		}
		// Double.equals compares bit patterns, so 0.0 and -0.0 differ while NaN equals NaN, unlike
		// the == operator.
		if (latitude == null) {
			if (other.latitude != null)
			{
				return false;
			}
		} else if (!latitude.equals(other.latitude))
		{
			return false;
		}
		if (longitude == null) {
			if (other.longitude != null)
			{
				return false;
			}
		} else if (!longitude.equals(other.longitude))
		{
			return false;
		}
		if (region == null) {
			if (other.region != null)
			{
				return false;
			}
		} else if (!region.equals(other.region))
		{
			return false;
		}
		return true;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getRegion() {
		return region;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the fields in the same order that equals checks them. For example, with every
		// field null the result is 31^6 = 887503681, which still fits in an int.
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		result = prime * result + ((countryCode == null) ? 0 : countryCode.hashCode());
		result = prime * result + ((latitude == null) ? 0 : latitude.hashCode());
		result = prime * result + ((longitude == null) ? 0 : longitude.hashCode());
		return prime * result + ((region == null) ? 0 : region.hashCode());
	}

	@Override
	public String toString()
	{
		return "Location [countryCode=" + countryCode + ", country=" + country + ", region=" + region + ", city=" + city + ", latitude=" + latitude + ", longitude=" + longitude + "]";
	}
}
