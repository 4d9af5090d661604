/*
 * Wallet block of the mine header, holding its list of WalletItem entries.
 */
package com.zentafen.m.feature.mine.model;

import java.io.Serializable;
import java.util.List;

public class WalletInfo implements Serializable{

    private static final long serialVersionUID = -166970241103224072L;

    public List<WalletItem> list;
}
