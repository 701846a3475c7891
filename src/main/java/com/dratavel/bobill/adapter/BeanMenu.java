/*
 * Menu entry pairing a display name with an int image value, both set once in the constructor.
 */
package com.dratavel.bobill.adapter;

public class BeanMenu {
    private String menuName;
    private int menuImage;

    public BeanMenu(String menuName, int menuImage) {
        this.menuName = menuName;
        this.menuImage = menuImage;
    }

    public String getMenuName() {
        return menuName;
    }

    public int getMenuImage() {
        return menuImage;
    }
}
