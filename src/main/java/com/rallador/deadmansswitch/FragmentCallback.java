package com.rallador.deadmansswitch;

public interface FragmentCallback {

    /**
     * Called after the user has signed in
     */
    public void accountAdded();

    /**
     * Called after the user has signed out
     */
    public void accountRemoved();
}
