package com.cyvobex.sallanl;

public class Observation {

	/**
	 * Observation class is used for holding Observation data that is given from json file.
	 */
	private String  time;
	/**
	 * Boxed so that a key missing in the JSON stays null instead of becoming 0.
	 */
	private Long    likes;
	private Double  latitude;
	private Double  longitude;
	
	public Observation (String time, Long likes, Double latitude, Double longitude) {
		this.time          = time;
		this.likes         = likes;
		this.latitude      = latitude;
		this.longitude     = longitude;
	}
	
	public String getTime() {
		return time;
	}
	
	public Long getLikes() {
		return likes;
	}
	
	/**
	 * A null likes value returns the string "null".
	 */
	public String getLikesAsString(){
		return String.valueOf(likes);
	}
	
	public Double getLatitude() {
		return latitude;
	}
	
	public Double getLongitude() {
		return longitude;
	}
}
