package rf.taxisoft.driver.android_base.chats;

import java.net.URI;
import java.net.URLDecoder;

/**
 * Room-ссылка Sozv вида {@code .../room/:roomToken?token=...}, разобранная
 * на части для tenant-kit SDK.
 */
public final class SozvRoomLink
{
  /** Полная исходная ссылка. */
  public final String url;

  /** {@code scheme://host[:port]} без пути. */
  public final String origin;

  /** Токен комнаты: переданный явно либо сегмент пути после {@code room...}. */
  public final String roomToken;

  /** {@code token=} (или {@code participant_token=}, {@code participantToken=}). */
  public final String participantToken;

  /** {@code role=} либо {@code null}. */
  public final String role;

  /** Инициатор ли звонка по ссылке ({@code role=caller}). */
  public final boolean caller;

  private SozvRoomLink(String url, String origin, String roomToken,
                       String participantToken, String role)
  {
    this.url = url;
    this.origin = origin;
    this.roomToken = roomToken;
    this.participantToken = participantToken;
    this.role = role;
    this.caller = "caller".equals(role);
  }

  /** Id текущего пользователя в звонке: 1 у инициатора, 2 у принимающего. */
  public long currentUserId()
  {
    // Any role other than "caller", including a missing one, gives 2 here and 1 for the contact.
    return caller ? 1L : 2L;
  }

  public long contactUserId()
  {
    return caller ? 2L : 1L;
  }

  /**
   * Разобрать room-ссылку. {@code null}, если это не http(s)-ссылка или
   * в ней нет токена участника либо комнаты.
   */
  public static SozvRoomLink parse(String url, String roomToken)
  {
    if (url == null || url.trim().isEmpty())
      return null;

    URI uri;
    try
    {
      uri = new URI(url.trim());
    }
    catch (Exception ignored)
    {
      return null;
    }

    // Relative links and links without a host, such as mailto:, are rejected.
    if (uri.getScheme() == null || uri.getHost() == null)
      return null;

    if (!"https".equalsIgnoreCase(uri.getScheme())
      && !"http".equalsIgnoreCase(uri.getScheme()))
      return null;

    // token= wins over participant_token=, which wins over participantToken=.
    String participant = query(uri, "token");
    if (participant == null)
      participant = query(uri, "participant_token");
    if (participant == null)
      participant = query(uri, "participantToken");

    // An explicitly passed room token takes precedence over the path.
    String room = roomToken != null && !roomToken.trim().isEmpty()
      ? roomToken.trim() : null;
    if (room == null && uri.getPath() != null)
    {
      // первый непустой сегмент после сегмента, начинающегося с «room»
      String[] segments = uri.getPath().split("/");
      // The bound stops one early so a following segment always exists. For "/rooms/abc/x",
      // "rooms" starts with "room" and the result is "abc".
      for (int i = 0; i < segments.length - 1; i++)
        if (segments[i].startsWith("room") && !segments[i + 1].isEmpty())
        {
          room = segments[i + 1];
          break;
        }
    }

    if (participant == null || room == null)
      return null;

    String origin = uri.getScheme() + "://" + uri.getHost()
      + (uri.getPort() > 0 ? ":" + uri.getPort() : "");

    return new SozvRoomLink(url.trim(), origin, room, participant,
      query(uri, "role"));
  }

  private static String query(URI uri, String name)
  {
    String raw = uri.getRawQuery();
    if (raw == null)
      return null;
    for (String part : raw.split("&"))
    {
      // Keys are compared undecoded and the first matching key wins. Its value is decoded,
      // including '+' to a space, and stays raw if decoding fails.
      int eq = part.indexOf('=');
      String key = eq < 0 ? part : part.substring(0, eq);
      if (!key.equals(name))
        continue;

      String value = eq < 0 ? "" : part.substring(eq + 1);
      try
      {
        value = URLDecoder.decode(value, "UTF-8");
      }
      catch (Exception ignored)
      {
      }
      // An empty value counts as absent, so parse() goes on to the next parameter name.
      return value.isEmpty() ? null : value;
    }
    return null;
  }
}
