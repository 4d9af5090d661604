/*
 * Search parameters extended with a link and a landmark prompt, built through the parent's
 * constructor with null.
 */
package com.zentafen.m.feature.rentcar;

public class SearchCarLinkParams extends RentCarSearchParams {
  public String link;
  public String landmarkPrompt;

  public SearchCarLinkParams() {
    super(null);
  }
}
