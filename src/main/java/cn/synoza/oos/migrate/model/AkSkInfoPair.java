/*
 * Groups a source and a target AkSkInfo into one public, mutable pair.
 */
package cn.synoza.oos.migrate.model;

public class AkSkInfoPair {
	public AkSkInfo source;
	public AkSkInfo target;
	public AkSkInfoPair(AkSkInfo source,AkSkInfo target){
		this.source=source;
		this.target=target;
	}
}
