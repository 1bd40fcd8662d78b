package com.bradanor.mobilemet.Controllers;

import androidx.annotation.NonNull;

public class VersionManager {

	/**
	 * The app version reported by this class. It is held separately from the build configuration
	 * values.
	 */
	public static final Version version = new Version(6,4,1,1);

	public static class Version implements Comparable<Version> {
		private int major = 1;
		private int minor = 1;
		private int patch = 1;
		private int build = 1;

		public Version(int major, int minor, int patch, int build){
			this.major = major;
			this.minor = minor;
			this.patch = patch;
			this.build = build;
		}

		@NonNull
		@Override
		public String toString(){
			return "" + major + "." + minor + "." + patch + "." + build;
		}

		@Override
		public int compareTo(@NonNull Version version) {

			if (this.major == version.major && this.minor == version.minor && this.patch == version.patch && this.build == version.build){
				return 0;
			} else if (this.major > version.major) {
				return 1;
			} else if (this.major < version.major) {
				return -1;
			} else {
				if (this.minor > version.minor){
					return 1;
				} else if (this.minor < version.minor){
					return -1;
				} else {
					if (this.patch > version.patch){
						return 1;
					} else if (this.patch < version.patch){
						return -1;
					} else {
						if (this.build > version.build){
							return 1;
						} else {
							return -1;
						}
					}
				}
			}
		}
	}
}
