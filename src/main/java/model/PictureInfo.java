/*
 * Data holder whose only content is a list of picture tokens.
 */
package model;

import java.util.List;

/**
 * Server answer to the picture token and picture info requests.
 */
public class PictureInfo {

    public List<TokenInfo> tokens;
}
