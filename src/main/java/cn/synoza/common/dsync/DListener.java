package cn.synoza.common.dsync;

/** Told when a listened ZooKeeper value changes. */
public interface DListener {
    void onChanged();
}
