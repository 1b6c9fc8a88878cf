// Built-in music source "QQ 音乐": it declares its platform; its search finds nothing until a full source is installed.
module.exports = {
  platform: "QQ 音乐",
  version: "1.0.0",
  async search(query, page, type) {
    return { isEnd: true, data: [] };
  },
};
