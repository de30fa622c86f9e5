package app.report;

// 发生错误时服务器返回的信息
public final class ServerInfo
    extends
    com.google.protobuf.GeneratedMessageLite<ServerInfo, ServerInfo.Builder>
    implements
    com.google.protobuf.MessageLiteOrBuilder {
  private ServerInfo() {
	info_ = "";
  }

  // 错误码
  private int code_;
  /**
   * <pre>
   * 错误码
   * </pre>
   *
   * @return The code.
   */
  public int getCode() {
    return code_;
  }

  // 错误描述
  private String info_;
  /**
   * <pre>
   * 错误描述
   * </pre>
   *
   * @return The info.
   */
  public String getInfo() {
    return info_;
  }

  public static ServerInfo parseFrom(
      byte[] data) throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ServerInfo();
      }
      case NEW_BUILDER: {
        return new ServerInfo.Builder();
      }
      case BUILD_MESSAGE_INFO: {
        Object[] objects = new Object[] {
            "code_",
            "info_",
        };
        String info =
            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0004\u0002\u0208";
        return com.google.protobuf.GeneratedMessageLite.newMessageInfo(
            DEFAULT_INSTANCE,
            info,
            objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<ServerInfo> parser = PARSER;
        if (parser == null) {
          synchronized (ServerInfo.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<ServerInfo>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }

  /**
   * <pre>
   * 发生错误时服务器返回的信息
   * </pre>
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        ServerInfo, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

  }

  private static final ServerInfo DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ServerInfo();
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        ServerInfo.class, DEFAULT_INSTANCE);
  }

  private static volatile com.google.protobuf.Parser<ServerInfo> PARSER;

}
